package splitties.material.colors;

public final class R {
  private R() {}

  public static final class color {
    public static final int amber_100 = 0x7f060035;

    public static final int amber_200 = 0x7f060036;

    public static final int amber_300 = 0x7f060037;

    public static final int amber_400 = 0x7f060038;

    public static final int amber_50 = 0x7f060039;

    public static final int amber_500 = 0x7f06003a;

    public static final int amber_600 = 0x7f06003b;

    public static final int amber_700 = 0x7f06003c;

    public static final int amber_800 = 0x7f06003d;

    public static final int amber_900 = 0x7f06003e;

    public static final int amber_a100 = 0x7f06003f;

    public static final int amber_a200 = 0x7f060040;

    public static final int amber_a400 = 0x7f060041;

    public static final int amber_a700 = 0x7f060042;

    public static final int blue_100 = 0x7f06004b;

    public static final int blue_200 = 0x7f06004c;

    public static final int blue_300 = 0x7f06004d;

    public static final int blue_400 = 0x7f06004e;

    public static final int blue_50 = 0x7f06004f;

    public static final int blue_500 = 0x7f060050;

    public static final int blue_600 = 0x7f060051;

    public static final int blue_700 = 0x7f060052;

    public static final int blue_800 = 0x7f060053;

    public static final int blue_900 = 0x7f060054;

    public static final int blue_a100 = 0x7f060055;

    public static final int blue_a200 = 0x7f060056;

    public static final int blue_a400 = 0x7f060057;

    public static final int blue_a700 = 0x7f060058;

    public static final int blue_grey_100 = 0x7f060059;

    public static final int blue_grey_200 = 0x7f06005a;

    public static final int blue_grey_300 = 0x7f06005b;

    public static final int blue_grey_400 = 0x7f06005c;

    public static final int blue_grey_50 = 0x7f06005d;

    public static final int blue_grey_500 = 0x7f06005e;

    public static final int blue_grey_600 = 0x7f06005f;

    public static final int blue_grey_700 = 0x7f060060;

    public static final int blue_grey_800 = 0x7f060061;

    public static final int blue_grey_900 = 0x7f060062;

    public static final int brown_100 = 0x7f06006a;

    public static final int brown_200 = 0x7f06006b;

    public static final int brown_300 = 0x7f06006c;

    public static final int brown_400 = 0x7f06006d;

    public static final int brown_50 = 0x7f06006e;

    public static final int brown_500 = 0x7f06006f;

    public static final int brown_600 = 0x7f060070;

    public static final int brown_700 = 0x7f060071;

    public static final int brown_800 = 0x7f060072;

    public static final int brown_900 = 0x7f060073;

    public static final int cyan_100 = 0x7f060087;

    public static final int cyan_200 = 0x7f060088;

    public static final int cyan_300 = 0x7f060089;

    public static final int cyan_400 = 0x7f06008a;

    public static final int cyan_50 = 0x7f06008b;

    public static final int cyan_500 = 0x7f06008c;

    public static final int cyan_600 = 0x7f06008d;

    public static final int cyan_700 = 0x7f06008e;

    public static final int cyan_800 = 0x7f06008f;

    public static final int cyan_900 = 0x7f060090;

    public static final int cyan_a100 = 0x7f060091;

    public static final int cyan_a200 = 0x7f060092;

    public static final int cyan_a400 = 0x7f060093;

    public static final int cyan_a700 = 0x7f060094;

    public static final int deep_orange_100 = 0x7f060095;

    public static final int deep_orange_200 = 0x7f060096;

    public static final int deep_orange_300 = 0x7f060097;

    public static final int deep_orange_400 = 0x7f060098;

    public static final int deep_orange_50 = 0x7f060099;

    public static final int deep_orange_500 = 0x7f06009a;

    public static final int deep_orange_600 = 0x7f06009b;

    public static final int deep_orange_700 = 0x7f06009c;

    public static final int deep_orange_800 = 0x7f06009d;

    public static final int deep_orange_900 = 0x7f06009e;

    public static final int deep_orange_a100 = 0x7f06009f;

    public static final int deep_orange_a200 = 0x7f0600a0;

    public static final int deep_orange_a400 = 0x7f0600a1;

    public static final int deep_orange_a700 = 0x7f0600a2;

    public static final int deep_purple_100 = 0x7f0600a3;

    public static final int deep_purple_200 = 0x7f0600a4;

    public static final int deep_purple_300 = 0x7f0600a5;

    public static final int deep_purple_400 = 0x7f0600a6;

    public static final int deep_purple_50 = 0x7f0600a7;

    public static final int deep_purple_500 = 0x7f0600a8;

    public static final int deep_purple_600 = 0x7f0600a9;

    public static final int deep_purple_700 = 0x7f0600aa;

    public static final int deep_purple_800 = 0x7f0600ab;

    public static final int deep_purple_900 = 0x7f0600ac;

    public static final int deep_purple_a100 = 0x7f0600ad;

    public static final int deep_purple_a200 = 0x7f0600ae;

    public static final int deep_purple_a400 = 0x7f0600af;

    public static final int deep_purple_a700 = 0x7f0600b0;

    public static final int green_100 = 0x7f0600e2;

    public static final int green_200 = 0x7f0600e3;

    public static final int green_300 = 0x7f0600e5;

    public static final int green_400 = 0x7f0600e6;

    public static final int green_50 = 0x7f0600e7;

    public static final int green_500 = 0x7f0600e8;

    public static final int green_600 = 0x7f0600e9;

    public static final int green_700 = 0x7f0600ea;

    public static final int green_800 = 0x7f0600eb;

    public static final int green_900 = 0x7f0600ec;

    public static final int green_a100 = 0x7f0600ed;

    public static final int green_a200 = 0x7f0600ee;

    public static final int green_a400 = 0x7f0600ef;

    public static final int green_a700 = 0x7f0600f0;

    public static final int grey_100 = 0x7f0600f4;

    public static final int grey_200 = 0x7f0600f5;

    public static final int grey_300 = 0x7f0600f6;

    public static final int grey_400 = 0x7f0600f7;

    public static final int grey_50 = 0x7f0600f8;

    public static final int grey_500 = 0x7f0600f9;

    public static final int grey_600 = 0x7f0600fa;

    public static final int grey_700 = 0x7f0600fb;

    public static final int grey_800 = 0x7f0600fc;

    public static final int grey_900 = 0x7f0600fd;

    public static final int indigo_100 = 0x7f060102;

    public static final int indigo_200 = 0x7f060103;

    public static final int indigo_300 = 0x7f060104;

    public static final int indigo_400 = 0x7f060105;

    public static final int indigo_50 = 0x7f060106;

    public static final int indigo_500 = 0x7f060107;

    public static final int indigo_600 = 0x7f060108;

    public static final int indigo_700 = 0x7f060109;

    public static final int indigo_800 = 0x7f06010a;

    public static final int indigo_900 = 0x7f06010b;

    public static final int indigo_a100 = 0x7f06010c;

    public static final int indigo_a200 = 0x7f06010d;

    public static final int indigo_a400 = 0x7f06010e;

    public static final int indigo_a700 = 0x7f06010f;

    public static final int light_blue_100 = 0x7f060111;

    public static final int light_blue_200 = 0x7f060112;

    public static final int light_blue_300 = 0x7f060113;

    public static final int light_blue_400 = 0x7f060114;

    public static final int light_blue_50 = 0x7f060115;

    public static final int light_blue_500 = 0x7f060116;

    public static final int light_blue_600 = 0x7f060117;

    public static final int light_blue_700 = 0x7f060118;

    public static final int light_blue_800 = 0x7f060119;

    public static final int light_blue_900 = 0x7f06011a;

    public static final int light_blue_a100 = 0x7f06011b;

    public static final int light_blue_a200 = 0x7f06011c;

    public static final int light_blue_a400 = 0x7f06011d;

    public static final int light_blue_a700 = 0x7f06011e;

    public static final int light_green_100 = 0x7f06011f;

    public static final int light_green_200 = 0x7f060120;

    public static final int light_green_300 = 0x7f060121;

    public static final int light_green_400 = 0x7f060122;

    public static final int light_green_50 = 0x7f060123;

    public static final int light_green_500 = 0x7f060124;

    public static final int light_green_600 = 0x7f060125;

    public static final int light_green_700 = 0x7f060126;

    public static final int light_green_800 = 0x7f060127;

    public static final int light_green_900 = 0x7f060128;

    public static final int light_green_a100 = 0x7f060129;

    public static final int light_green_a200 = 0x7f06012a;

    public static final int light_green_a400 = 0x7f06012b;

    public static final int light_green_a700 = 0x7f06012c;

    public static final int lime_100 = 0x7f06012e;

    public static final int lime_200 = 0x7f06012f;

    public static final int lime_300 = 0x7f060130;

    public static final int lime_400 = 0x7f060131;

    public static final int lime_50 = 0x7f060132;

    public static final int lime_500 = 0x7f060133;

    public static final int lime_600 = 0x7f060134;

    public static final int lime_700 = 0x7f060135;

    public static final int lime_800 = 0x7f060136;

    public static final int lime_900 = 0x7f060137;

    public static final int lime_a100 = 0x7f060138;

    public static final int lime_a200 = 0x7f060139;

    public static final int lime_a400 = 0x7f06013a;

    public static final int lime_a700 = 0x7f06013b;

    public static final int orange_100 = 0x7f0601bf;

    public static final int orange_200 = 0x7f0601c0;

    public static final int orange_300 = 0x7f0601c1;

    public static final int orange_400 = 0x7f0601c2;

    public static final int orange_50 = 0x7f0601c3;

    public static final int orange_500 = 0x7f0601c4;

    public static final int orange_600 = 0x7f0601c5;

    public static final int orange_700 = 0x7f0601c6;

    public static final int orange_800 = 0x7f0601c7;

    public static final int orange_900 = 0x7f0601c8;

    public static final int orange_a100 = 0x7f0601c9;

    public static final int orange_a200 = 0x7f0601ca;

    public static final int orange_a400 = 0x7f0601cb;

    public static final int orange_a700 = 0x7f0601cc;

    public static final int pink_100 = 0x7f0601cd;

    public static final int pink_200 = 0x7f0601ce;

    public static final int pink_300 = 0x7f0601cf;

    public static final int pink_400 = 0x7f0601d0;

    public static final int pink_50 = 0x7f0601d1;

    public static final int pink_500 = 0x7f0601d2;

    public static final int pink_600 = 0x7f0601d3;

    public static final int pink_700 = 0x7f0601d4;

    public static final int pink_800 = 0x7f0601d5;

    public static final int pink_900 = 0x7f0601d6;

    public static final int pink_a100 = 0x7f0601d7;

    public static final int pink_a200 = 0x7f0601d8;

    public static final int pink_a400 = 0x7f0601d9;

    public static final int pink_a700 = 0x7f0601da;

    public static final int purple_100 = 0x7f0601ea;

    public static final int purple_200 = 0x7f0601eb;

    public static final int purple_300 = 0x7f0601ec;

    public static final int purple_400 = 0x7f0601ed;

    public static final int purple_50 = 0x7f0601ee;

    public static final int purple_500 = 0x7f0601ef;

    public static final int purple_600 = 0x7f0601f0;

    public static final int purple_700 = 0x7f0601f1;

    public static final int purple_800 = 0x7f0601f2;

    public static final int purple_900 = 0x7f0601f3;

    public static final int purple_a100 = 0x7f0601f4;

    public static final int purple_a200 = 0x7f0601f5;

    public static final int purple_a400 = 0x7f0601f6;

    public static final int purple_a700 = 0x7f0601f7;

    public static final int red_100 = 0x7f0601fa;

    public static final int red_200 = 0x7f0601fb;

    public static final int red_300 = 0x7f0601fc;

    public static final int red_400 = 0x7f0601fd;

    public static final int red_50 = 0x7f0601fe;

    public static final int red_500 = 0x7f0601ff;

    public static final int red_600 = 0x7f060200;

    public static final int red_700 = 0x7f060201;

    public static final int red_800 = 0x7f060202;

    public static final int red_900 = 0x7f060203;

    public static final int red_a100 = 0x7f060204;

    public static final int red_a200 = 0x7f060205;

    public static final int red_a400 = 0x7f060206;

    public static final int red_a700 = 0x7f060207;

    public static final int teal_100 = 0x7f060219;

    public static final int teal_200 = 0x7f06021a;

    public static final int teal_300 = 0x7f06021b;

    public static final int teal_400 = 0x7f06021c;

    public static final int teal_50 = 0x7f06021d;

    public static final int teal_500 = 0x7f06021e;

    public static final int teal_600 = 0x7f06021f;

    public static final int teal_700 = 0x7f060220;

    public static final int teal_800 = 0x7f060221;

    public static final int teal_900 = 0x7f060222;

    public static final int teal_a100 = 0x7f060223;

    public static final int teal_a200 = 0x7f060224;

    public static final int teal_a400 = 0x7f060225;

    public static final int teal_a700 = 0x7f060226;

    public static final int yellow_100 = 0x7f06023e;

    public static final int yellow_200 = 0x7f06023f;

    public static final int yellow_300 = 0x7f060240;

    public static final int yellow_400 = 0x7f060241;

    public static final int yellow_50 = 0x7f060242;

    public static final int yellow_500 = 0x7f060243;

    public static final int yellow_600 = 0x7f060244;

    public static final int yellow_700 = 0x7f060245;

    public static final int yellow_800 = 0x7f060246;

    public static final int yellow_900 = 0x7f060247;

    public static final int yellow_a100 = 0x7f060248;

    public static final int yellow_a200 = 0x7f060249;

    public static final int yellow_a400 = 0x7f06024a;

    public static final int yellow_a700 = 0x7f06024b;

    private color() {}
  }
}
