// Stand-in for the lifecycle owner the date picker's observers are bound to.
package activity;

public class HostActivity {}
