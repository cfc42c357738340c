/*
 * A callback that receives one chosen face download URL.
 */
package app.watch.faces.util.listener;

/**
 * A version of a face chosen for download by its URL.
 */
public interface FaceSelectCallback {
    void downloadAndSelect(String imageUrl);
}
