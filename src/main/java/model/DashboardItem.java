/*
 * A dashboard button identified only by its key; it can only be made through
 * ItemFactory.create(key).build(), which PodcastCategory.getItems calls once per configured social
 * link.
 */
package model;

// One button of the media dashboard, named by its key (whatsapp, facebook, tiktok, ..., selfie).
public class DashboardItem {
    public final String key;

    private DashboardItem(String key) {
        this.key = key;
    }

    public static class ItemFactory {
        private final String key;

        private ItemFactory(String key) {
            this.key = key;
        }

        public static ItemFactory create(String key) {
            return new ItemFactory(key);
        }

        public DashboardItem build() {
            return new DashboardItem(key);
        }
    }
}
