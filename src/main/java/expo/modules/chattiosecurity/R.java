package expo.modules.chattiosecurity;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_stat_dranelia = 0x7f08010f;
    private drawable() {}
  }

  public static final class color {
    public static int ic_calculator_background = 0x7f0600b1;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_calculator = 0x7f100000;
    public static int ic_calculator_foreground = 0x7f100001;
    private mipmap() {}
  }

  public static final class raw {
    public static int dranelia_incoming = 0x7f120001;
    public static int dranelia_incoming_bolla = 0x7f120002;
    public static int dranelia_incoming_cristallo = 0x7f120003;
    public static int dranelia_incoming_zen = 0x7f120004;
    public static int dranelia_notify = 0x7f120005;
    public static int dranelia_notify_bolla = 0x7f120006;
    public static int dranelia_notify_cristallo = 0x7f120007;
    public static int dranelia_notify_zen = 0x7f120008;
    public static int dranelia_ringback = 0x7f120009;
    public static int dranelia_sent = 0x7f12000a;
    public static int dranelia_sent_bolla = 0x7f12000b;
    public static int dranelia_sent_cristallo = 0x7f12000c;
    public static int dranelia_sent_zen = 0x7f12000d;
    private raw() {}
  }
}
