// Stand-in for Fresco's ImageRequest (here image.request.ImageRequest; Fresco is served only as
// .aar files); this project only passes it on.
package image.request;

public class ImageRequest {
}
