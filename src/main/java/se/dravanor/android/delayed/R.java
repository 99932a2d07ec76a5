package se.dravanor.android.delayed;

@SuppressWarnings("javadoc")
public final class R {

  public static final class layout {
    public static final int main = 0x7f030034;
  }

  public static final class id {
    public static final int ProgressBar01 = 0x7f0d00ee;
  }

  public static final class drawable {
    public static final int icon = 0x7f02006b;
  }

  public static final class string {
    public static final int app_name = 0x7f070018;
    public static final int hello = 0x7f070036;
  }

}
