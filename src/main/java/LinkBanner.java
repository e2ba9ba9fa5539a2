import javax.microedition.lcdui.Image;

public final class LinkBanner implements Runnable {
    static Menu menu;
    static Menu menus[];
    static String linkText;
    static int linkCount;
    static int retryFlag;
    static int linkIndex;
    public static int activeIndex;
    static String links[];
    static final int selectCommand = 0;
    static Menu helpMenu;
    static Menu settingsMenu;
    static Image separatorImage;
    static Image arrowImage;
    static int linkHeight;
    static int linkColors[][];
    static int visibleCount;

    public final void run() {
        // A failed open leaves retryFlag at -1.
        if(!GameEngine.openUrl(linkText))
            retryFlag = -1;
    }

    public static final String[] parseLinks() {
        int i = 0;
        String s;
        if((s = Platform.property(5)) == null)
            return new String[] {
                "none"
            };
        int k = 0;
        // Counts the segments. A trailing separator adds none, so "a!.!" gives 1 and "!.!a" gives
        // 2. An empty property gives an empty array.
        for(i = 0; i < s.length();) {
            k++;
            if((i = s.indexOf("!.!", i)) == -1)
                break;
            i += "!.!".length();
        }

        String as[] = new String[k];
        i = 0;
        String s1 = Platform.getText(158);
        for(k = 0; k < as.length; k++) {
            int l;
            if((l = s.indexOf("!.!", i)) == -1)
                l = s.length();
            // An empty segment becomes "nolink". "none" becomes null, which build drops. "nolink"
            // is kept unchanged, and any other segment gets the query values appended.
            if(i < l) {
                as[k] = s.substring(i, l);
                if("none".equals(as[k]))
                    as[k] = null;
                else if(!"nolink".equals(as[k]))
                    as[k] = as[k] + "&aid=YOUR_APP_ID&clk=0&car=" + Platform.property(2) + "&lng=" + s1;
            } else
                as[k] = "nolink";
            i = l + "!.!".length();
        }

        return as;
    }

    /**
     * The four id arrays and as are parallel by index. The menus and links that come out are
     * compacted to the non-null entries of as.
     */
    public static final void build(int ai[], int ai1[], int ai2[], int ai3[], String as[], int i, int j) {
        String as1[] = new String[ai.length];
        Image aimage[] = new Image[as1.length];
        String as2[] = new String[as1.length];
        Image aimage1[] = new Image[as1.length];
        for(int k = 0; k < as1.length; k++) {
            as1[k] = Platform.getText(ai[k]);
            aimage[k] = Platform.loadImage(ai1[k]);
            as2[k] = Platform.getText(ai2[k]);
            aimage1[k] = Platform.loadImage(ai3[k]);
        }

        links = as;
        visibleCount = 0;
        for(int l = 0; l < links.length; l++)
            if(links[l] != null)
                visibleCount++;

        linkHeight = 34;
        int i1 = 0;
        // With more than one link, width is kept free for the separator and arrow plus 10 pixels.
        if(visibleCount > 1) {
            separatorImage = Platform.loadImage(131075);
            arrowImage = Platform.loadImage(131076);
            i1 = separatorImage.getWidth() + arrowImage.getWidth() + 10;
        }
        links = new String[visibleCount];
        menus = new Menu[visibleCount];
        int j1 = 0;
        for(int k1 = 0; k1 < as.length; k1++)
            if(as[k1] != null) {
                links[j1] = as[k1];
                int l1 = 0;
                Image image1 = null;
                if(aimage[k1] != null)
                    image1 = aimage[k1];
                String s = null;
                if(as1[k1] != null)
                    s = as1[k1];
                Image image2 = null;
                // An entry with a second image gets a two-item row: the image, then the text.
                if(aimage1[k1] != null) {
                    image2 = aimage1[k1];
                    l1 = 1;
                }
                String s1 = null;
                if(as2[k1] != null) {
                    String s2 = as2[k1];
                    s1 = s2 + Platform.suffix(2);
                }
                Menu menu1 = new Menu();
                menu1.init(1, 2, l1);
                menu1.addItem(s, image1, 1);
                if(image2 != null) {
                    menu1.setItem(0, 1, null, new Image[] {
                        image2
                    }, 0);
                    menu1.setItem(1, 1, s1, null, 0);
                } else {
                    menu1.setItem(0, 1, s1, null, 0);
                }
                menu1.margins[0] = 34;
                menu1.margins[1] = 5;
                menu1.layout(176 - i1, 205, false);
                menus[j1] = menu1;
                j1++;
            }

        String s3 = Platform.getText(41);
        settingsMenu = new Menu();
        settingsMenu.init(1, 1, 0);
        settingsMenu.addItem(s3, (Image) null, 1);
        settingsMenu.setItem(0, 1, Platform.getText(159), null, 0);
        settingsMenu.margins[0] = 1;
        settingsMenu.layout(176, 205, false);
        helpMenu = new Menu();
        helpMenu.init(1, 1, 0);
        helpMenu.addItem(s3, (Image) null, 1);
        helpMenu.setItem(0, 1, Platform.getText(160), null, 0);
        helpMenu.margins[0] = 1;
        helpMenu.layout(176, 205, false);
    }

}
