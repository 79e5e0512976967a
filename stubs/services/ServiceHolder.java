// Stand-in for a library holder of a service and its handler.
package services;

public class ServiceHolder {
  public Service service;

  public static class Service {
    public Object handler;
  }
}
