package app.touch;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The touched element of a gesture: its primary coordinate, the contact size, and the points the
 * gesture went through.
 */
public class TouchTarget {
    public float x;
    public float y;
    /**
     * Fixed at creation. setPosition moves x, y and the points, but never the size.
     */
    public final float size;
    public final List<Point> points = new ArrayList<>();

    public TouchTarget(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public void addPoint(Point point) {
        points.add(point);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Rounds to the nearest pixel. For example, 10.5 becomes 11.
     */
    public Point getPosition() {
        return new Point(Math.round(x), Math.round(y));
    }

    public float getSize() {
        return size;
    }

    /**
     * Rebases the coordinate and every point onto the given origin (e.g. the top-left corner of a
     * surface the touch fell in).
     */
    public void setPosition(int originX, int originY) {
        // Each call subtracts again, so rebasing twice moves the target twice. For example, x 500
        // with origin 100 becomes 400. The Points are shifted in place, so anyone holding them
        // sees the change.
        x -= originX;
        y -= originY;
        for (Point p : points) {
            p.offset(-originX, -originY);
        }
    }

    public int size() {
        return points.size();
    }

    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public String toString() {
        return "TouchTarget{" + x + "," + y + " points=" + points.size() + "}";
    }
}
