// Stand-in for Firebase transport's Priority.
package app.priority;

public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST
}
