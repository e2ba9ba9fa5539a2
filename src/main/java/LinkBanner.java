/*
 * Builds paged link menus from a platform property and localised text, and opens a chosen link on
 * a background thread. parseLinks splits the property on "!.!" into entries: "none" becomes null,
 * "nolink" is kept as it is, and every other entry gets query parameters appended. build takes
 * such entries with parallel arrays of text and image ids and makes one Menu per non-null entry,
 * plus fixed menus for the failed and no-link messages. All state is static, so the last build
 * call's menus and links are shared; run needs linkText to be set before the thread starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkBanner implements Runnable {
    static Menu menu;
    /**
     * One menu per non-null entry, in the same order as links after build.
     */
    static Menu menus[];
    static String linkText;
    static int time;
    static int selectedIndex;
    static int savedIndex;
    public static int activeIndex;
    static String links[];
    static final int selectCommand = 0;
    static Menu noLinkMenu;
    static Menu failedMenu;
    static Image leftArrow;
    static Image rightArrow;
    /**
     * Set to 34 by build, matching the top margin of each page menu.
     */
    static int linkHeight;
    static int linkIds[][];
    /**
     * Number of non-null entries; the page arrays have this length.
     */
    static int visibleCount;

    public final void run() {
        // A failed open leaves selectedIndex at -1.
        if(!GameEngine.openUrl(linkText))
            selectedIndex = -1;
    }

    public static final String[] parseLinks() {
        int start = 0;
        String property;
        if((property = Platform.property(5)) == null)
            return new String[] {
                "none"
            };
        int count = 0;
        // Counts the segments: "x!.!!.!y" gives 3, and an empty property gives 0 and an empty
        // array.
        for(start = 0; start < property.length();) {
            count++;
            if((start = property.indexOf("!.!", start)) == -1)
                break;
            start += "!.!".length();
        }

        String links[] = new String[count];
        start = 0;
        String language = Platform.getText(158);
        for(int index = 0; index < links.length; index++) {
            int end;
            if((end = property.indexOf("!.!", start)) == -1)
                end = property.length();
            // An empty segment becomes "nolink", so "x!.!!.!y" yields x, "nolink" and y, each
            // non-marker entry then taking the suffix.
            if(start < end) {
                links[index] = property.substring(start, end);
                if("none".equals(links[index]))
                    links[index] = null;
                else if(!"nolink".equals(links[index]))
                    links[index] = links[index] + "&aid=YOUR_APP_ID&clk=0&car=" + Platform.property(2) + "&lng=" + language;
            } else
                links[index] = "nolink";
            start = end + "!.!".length();
        }

        return links;
    }

    /**
     * The four id arrays and entries are parallel by index. The menus and links that come out are
     * compacted to the non-null entries.
     */
    public static final void build(int titleIds[], int titleImageIds[], int textIds[], int imageIds[], String entries[], int i, int j) {
        // The temporary arrays are sized by titleIds, while the loop below walks entries, so
        // entries must be no longer than titleIds.
        String titles[] = new String[titleIds.length];
        Image titleImages[] = new Image[titles.length];
        String texts[] = new String[titles.length];
        Image images[] = new Image[titles.length];
        for(int k = 0; k < titles.length; k++) {
            titles[k] = Platform.getText(titleIds[k]);
            titleImages[k] = Platform.loadImage(titleImageIds[k]);
            texts[k] = Platform.getText(textIds[k]);
            images[k] = Platform.loadImage(imageIds[k]);
        }

        links = entries;
        visibleCount = 0;
        for(int k = 0; k < links.length; k++)
            if(links[k] != null)
                visibleCount++;

        linkHeight = 34;
        int arrowSpace = 0;
        // With more than one link, width is kept free for both arrows plus 10 pixels.
        if(visibleCount > 1) {
            leftArrow = Platform.loadImage(131075);
            rightArrow = Platform.loadImage(131076);
            // For example, two 8 pixel arrows take 26, leaving 150 of the 176 pixel width for each
            // page.
            arrowSpace = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        links = new String[visibleCount];
        menus = new Menu[visibleCount];
        int page = 0;
        for(int k = 0; k < entries.length; k++)
            if(entries[k] != null) {
                links[page] = entries[k];
                int layoutType = 0;
                Image titleImage = null;
                if(titleImages[k] != null)
                    titleImage = titleImages[k];
                String title = null;
                if(titles[k] != null)
                    title = titles[k];
                Image image = null;
                if(images[k] != null) {
                    image = images[k];
                    // Pages with an image use layout type 1 and put the image in item 0 and the
                    // text in item 1; otherwise the text goes in item 0.
                    layoutType = 1;
                }
                String text = null;
                if(texts[k] != null) {
                    text = texts[k] + Platform.suffix(2);
                }
                Menu pageMenu = new Menu();
                pageMenu.init(1, 2, layoutType);
                pageMenu.setTitle(title, titleImage, Graphics.HCENTER);
                if(image != null) {
                    pageMenu.setItem(0, 1, null, new Image[] {
                        image
                    }, 0);
                    pageMenu.setItem(1, 1, text, null, 0);
                } else {
                    pageMenu.setItem(0, 1, text, null, 0);
                }
                pageMenu.margins[0] = 34;
                pageMenu.margins[1] = 5;
                pageMenu.layout(176 - arrowSpace, 205, false);
                menus[page] = pageMenu;
                page++;
            }

        // Both fallback menus share this heading and differ only in their message text.
        String heading = Platform.getText(41);
        failedMenu = new Menu();
        failedMenu.init(1, 1, 0);
        failedMenu.setTitle(heading, (Image) null, Graphics.HCENTER);
        failedMenu.setItem(0, 1, Platform.getText(159), null, 0);
        failedMenu.margins[0] = 1;
        failedMenu.layout(176, 205, false);
        noLinkMenu = new Menu();
        noLinkMenu.init(1, 1, 0);
        noLinkMenu.setTitle(heading, (Image) null, Graphics.HCENTER);
        noLinkMenu.setItem(0, 1, Platform.getText(160), null, 0);
        noLinkMenu.margins[0] = 1;
        noLinkMenu.layout(176, 205, false);
    }

}
