// Stand-in for Fresco's CloseableImage (here image.model.CloseableImage; Fresco is served only as
// .aar files); this project only passes it on.
package image.model;

public interface CloseableImage {
}
