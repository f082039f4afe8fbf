package cn.sharesdk.framework;

/**
 * Stand-in for a ShareSDK platform, on a phone with the QQ and WeChat clients installed: a share
 * hands its parameters on (logged, tag "ShareSDK") and reports complete when it has what the
 * platform needs (a title, and a URL or an image), an error otherwise.
 */
public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isClientValid() {
        return true;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        android.util.Log.i("ShareSDK", name + ": " + params.title + " | " + params.text + " | " + params.url + " | "
                + params.imageUrl);
        if (listener == null) {
            return;
        }
        if (isEmpty(params.title) || isEmpty(params.url) && isEmpty(params.imageUrl) && params.imageData == null) {
            listener.onError(this, ACTION_SHARE,
                    new IllegalArgumentException(name + ": a share needs a title, and a URL or an image"));
        } else {
            listener.onComplete(this, ACTION_SHARE, new java.util.HashMap<String, Object>());
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static class ShareParams {
        private String imageUrl, url, titleUrl, title, text;
        private android.graphics.Bitmap imageData;
        private int shareType;

        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setImageData(android.graphics.Bitmap imageData) { this.imageData = imageData; }
        public void setUrl(String url) { this.url = url; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setShareType(int shareType) { this.shareType = shareType; }
    }
}
