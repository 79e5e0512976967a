// Stand-in for CameraX's FutureChain: a future that can be cancelled.
package futures;

import java.util.concurrent.CompletableFuture;

public class ChainedFuture<V> extends CompletableFuture<V> {}
