// Stand-in for a media3 callback interface with no member left.
package mediautil;

public interface Transformer {
}
