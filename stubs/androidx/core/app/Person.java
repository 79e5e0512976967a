// Stand-in for androidx.core.app.Person: a notification's person (name, important flag), handed
// to the platform as android.app.Person.
package androidx.core.app;

public class Person {
  private final CharSequence name;
  private final boolean important;

  Person(Builder builder) {
    this.name = builder.name;
    this.important = builder.important;
  }

  /**
   * Only name and importance reach the platform person; androidx's Person also carries icon, uri,
   * key and bot flag.
   */
  public android.app.Person toAndroidPerson() {
    return new android.app.Person.Builder().setName(name).setImportant(important).build();
  }

  static Person fromAndroidPerson(android.app.Person person) {
    return new Builder().setName(person.getName()).setImportant(person.isImportant()).build();
  }

  public static class Builder {
    CharSequence name;
    boolean important;

    public Builder setName(CharSequence name) {
      this.name = name;
      return this;
    }

    public Builder setImportant(boolean important) {
      this.important = important;
      return this;
    }

    public Person build() {
      return new Person(this);
    }
  }
}
