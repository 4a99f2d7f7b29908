/*
 * Creates its one instance on the first getInstance call; the static lock makes concurrent first
 * calls share one object.
 */
package com.welbefen.kit;

public class LazySingleton {
  private static LazySingleton instance;


  /**
   * The lock.
   */
  private static Object               lock        = new Object();

  public static LazySingleton getInstance() {

    synchronized (lock) {
      if (instance == null)
        instance = new LazySingleton(); // Lazy
    }

    return instance;
  }
}
