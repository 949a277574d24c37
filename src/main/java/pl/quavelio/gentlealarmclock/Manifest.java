/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package pl.quavelio.gentlealarmclock;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="pl.quavelio.gentlealarmclock.permission.C2D_MESSAGE";
  }
}
