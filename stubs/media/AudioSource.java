// Stand-in for CameraX's internal AudioSource (the same class as audio.AudioCapture).
package media;

public class AudioSource extends audio.AudioCapture {
}
