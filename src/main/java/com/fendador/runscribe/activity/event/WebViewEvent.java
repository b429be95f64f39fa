/*
 * Immutable event pairing a URL with a title, both stored and returned exactly as passed.
 */
package com.fendador.runscribe.activity.event;

public class WebViewEvent {

    private final String mUrl;
    private final String mTitle;

    public WebViewEvent(String url, String title) {
        mUrl = url;
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
