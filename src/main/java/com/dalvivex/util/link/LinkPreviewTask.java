/*
 * Builds a link preview in the background. doInBackground opens the URL, follows up to five
 * redirects, reads lines only up to the closing head tag, collects the meta tags into a map and
 * picks the title, description and image from it. onPostExecute hands the result to the callback
 * on the UI thread, so setPreviewCallback must have been called before the task finishes.
 */
package com.dalvivex.util.link;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a web page and reads its title, description and image from the &lt;title&gt; tag and
 * the og:/description meta tags. The callback gets the preview on the UI thread, also when the
 * page could not be read (then title and description are empty and the image URL is null).
 */
public class LinkPreviewTask extends AsyncTask<Void, Void, LinkPreviewTask.PagePreview> {

    /**
     * The reluctant group and DOTALL capture a title that spans lines and stop at the first
     * closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches one whole meta tag, up to its first '>'; its attributes are then read with
     * ATTRIBUTE.
     */
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds a double-quoted value and group 3 a single-quoted one; unquoted attribute
     * values are not matched and are ignored.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public interface PreviewCallback {
        void onPreview(PagePreview preview);
    }

    public static class PagePreview {
        private String title = "";
        private String description = "";
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private String url;
    private PreviewCallback callback;

    public LinkPreviewTask(String url) {
        // Typed links may come without a scheme.
        this.url = url.matches("(?i)^https?://.*") ? url : "http://" + url;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PagePreview doInBackground(Void... params) {
        PagePreview preview = new PagePreview();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection follows redirects by itself only within one protocol, not from
            // http to https.
            for (int i = 0; i < 5 && connection.getResponseCode() / 100 == 3; i++) {
                URL next = new URL(connection.getURL(), connection.getHeaderField("Location"));
                connection.disconnect();
                connection = (HttpURLConnection) next.openConnection();
            }
            // Only the head holds the tags read here.
            StringBuilder head = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                head.append(line).append('\n');
                // Reading stops at the line that holds the closing head tag, so the page body is
                // not downloaded; a page without one is read to its end.
                if (line.toLowerCase().contains("</head>")) {
                    break;
                }
            }
            reader.close();
            // The page's own address, after redirects, to resolve a relative image URL.
            URL pageUrl = connection.getURL();
            connection.disconnect();

            Map<String, String> metas = new HashMap<>();
            Matcher meta = META.matcher(head);
            while (meta.find()) {
                // Within one tag, the last property or name attribute and the last content
                // attribute win.
                String key = null, content = null;
                Matcher attribute = ATTRIBUTE.matcher(meta.group());
                while (attribute.find()) {
                    String name = attribute.group(1).toLowerCase();
                    String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                    if (name.equals("property") || name.equals("name")) {
                        key = value.toLowerCase();
                    } else if (name.equals("content")) {
                        content = value;
                    }
                }
                // When a key occurs in several tags, the first one is kept.
                if (key != null && content != null && !metas.containsKey(key)) {
                    metas.put(key, content);
                }
            }

            Matcher title = TITLE.matcher(head);
            // og:title takes precedence over the title tag. It is not trimmed, while the title
            // tag's text is.
            if (metas.containsKey("og:title")) {
                preview.title = metas.get("og:title");
            } else if (title.find()) {
                preview.title = title.group(1).trim();
            }
            // The title is shown as plain text, so entities such as &amp; are decoded here.
            preview.title = Html.fromHtml(preview.title).toString();
            // og:description takes precedence over the plain description meta.
            if (metas.containsKey("og:description")) {
                preview.description = metas.get("og:description");
            } else if (metas.containsKey("description")) {
                preview.description = metas.get("description");
            }
            if (metas.containsKey("og:image")) {
                preview.imageUrl = new URL(pageUrl, metas.get("og:image")).toString();
            }
        } catch (IOException e) {
            // The preview keeps what was read so far.
        }
        return preview;
    }

    @Override
    protected void onPostExecute(PagePreview preview) {
        callback.onPreview(preview);
    }
}
