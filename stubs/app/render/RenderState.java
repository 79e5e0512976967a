// Stand-in for a render state holding a future's completer.
package app.render;

public class RenderState {
    public Object completer;
}
