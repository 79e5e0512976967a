// Stand-in for Notifee's ContextHolder (the same class as app.context.AppContext).
package core;

public class AppContext extends app.context.AppContext {
}
