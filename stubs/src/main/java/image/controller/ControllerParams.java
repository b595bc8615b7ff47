// Stand-in for Fresco's controller listener extras (ControllerListener2.Extras, here
// image.controller.ControllerParams.Context; Fresco is served only as .aar files); this project
// only passes it on.
package image.controller;

public class ControllerParams {
    public static class Context {
    }
}
