/*
 * Produces the HTML string that displays an ad resource and keeps it together with the inputs it
 * came from. HtmlResourceBuilder collects a static resource builder, raw content and a url. Its
 * build() takes the first usable source in that order: the static resource's own markup, then the
 * content placed into an iframe page template, then the url. The url is wrapped in the same
 * template when it is a network url and used as is otherwise. toBuilder turns a built resource
 * back into a builder so it can be rebuilt.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

class HtmlResource {

    /**
     * The final markup to render; build() never creates an instance without it.
     */
    @NonNull
    final String html;

    @Nullable
    final StaticResource staticResource;

    @Nullable
    final String content;

    @Nullable
    final String url;

    @VisibleForTesting
    HtmlResource(@NonNull String html, @Nullable StaticResource staticResource, @Nullable String content, @Nullable String url) {
        this.html = html;
        this.staticResource = staticResource;
        this.content = content;
        this.url = url;
    }

    @NonNull
    HtmlResourceBuilder toBuilder() {
        return new HtmlResourceBuilder(this);
    }

    static class HtmlResourceBuilder {

        @Nullable
        private StaticResource.StaticResourceBuilder staticResource;

        @Nullable
        private String content;

        @Nullable
        private String url;

        HtmlResourceBuilder() {
        }

        /**
         * Constructor used for "copy" builder.
         */
        private HtmlResourceBuilder(@NonNull HtmlResource r) {
            // The static resource is turned back into its own builder, so build() can rebuild it
            // the same way as a parsed one.
            this.staticResource = r.staticResource == null ? null : r.staticResource.toBuilder();
            this.content = r.content;
            this.url = r.url;
        }

        @NonNull
        HtmlResourceBuilder setStaticResource(@Nullable StaticResource.StaticResourceBuilder staticResource) {
            this.staticResource = staticResource;
            return this;
        }

        @NonNull
        HtmlResourceBuilder setContent(@Nullable String content) {
            this.content = content;
            return this;
        }

        @NonNull
        HtmlResourceBuilder setUrl(@Nullable String urlRes) {
            this.url = urlRes;
            return this;
        }

        @Nullable
        HtmlResource build() {
            // With no input at all there is nothing to render, so build() returns null before any
            // formatting.
            if (staticResource == null && content == null && url == null) {
                return null;
            }

            //initial content
            StaticResource staticResources = staticResource == null ? null : staticResource.build();

            //get string to display
            String html = staticResources == null ? null : staticResources.getHtml();
            // A static resource that is missing, fails to build or renders empty falls through to
            // the content. Non-empty content is put into the template's single %s placeholder. The
            // template's literal percent signs are written as %% so that String.format keeps them.
            if (TextUtils.isEmpty(html) && !TextUtils.isEmpty(content)) {
                html = String.format(Locale.getDefault(),
                        "<!doctype html><html><head><title>Ad Unit</title><style>html,body,.ad-container,.ad-container.ad-frame {background: transparent; }body {margin: 0;padding: 0;}.ad-container {display: block;position: absolute;top: 0;bottom: 0;left: 0;right: 0;overflow: hidden;text-align: center;}.ad-container.ad-frame {display: block;width: 100%%;height: 100%%;}</style></head><body><div class=\"ad-container\"><iframe class=\"ad-frame\"frameBorder=\"0\"src=\"%s\"></iframe></div><script type=\"text/javascript\">!function(a,b){var c=window.srcDoc;\"function\"==typeof define&&define.amd?define([\"exports\"],function(d){b(d,c),a.srcDoc=d}):\"object\"==typeof exports?b(exports,c):(a.srcDoc={},b(a.srcDoc,c))}(this,function(a,b){var c,d,e=!!(\"srcdoc\"in document.createElement(\"iframe\")),f={compliant:function(a,b){b&&a.setAttribute(\"srcdoc\",b)},legacy:function(a,b){var c;a&&a.getAttribute&&(b?a.setAttribute(\"srcdoc\",b):b=a.getAttribute(\"srcdoc\"),b&&(c=\"javascript: window.frameElement.getAttribute('srcdoc');\",a.setAttribute(\"src\",c),a.contentWindow&&(a.contentWindow.location=c)))}},g=a;if(g.set=f.compliant,g.noConflict=function(){return window.srcDoc=b,g},!e)for(g.set=f.legacy,d=document.getElementsByTagName(\"iframe\"),c=d.length;c--;)g.set(d[c])});</script></body></html>",
                        content);
            }
            if (TextUtils.isEmpty(html)) {
                if (URLUtil.isNetworkUrl(url)) {
                    html = String.format(Locale.getDefault(),
                            "<!doctype html><html><head><title>Ad Unit</title><style>html,body,.ad-container,.ad-container.ad-frame {background: transparent; }body {margin: 0;padding: 0;}.ad-container {display: block;position: absolute;top: 0;bottom: 0;left: 0;right: 0;overflow: hidden;text-align: center;}.ad-container.ad-frame {display: block;width: 100%%;height: 100%%;}</style></head><body><div class=\"ad-container\"><iframe class=\"ad-frame\"frameBorder=\"0\"src=\"%s\"></iframe></div><script type=\"text/javascript\">!function(a,b){var c=window.srcDoc;\"function\"==typeof define&&define.amd?define([\"exports\"],function(d){b(d,c),a.srcDoc=d}):\"object\"==typeof exports?b(exports,c):(a.srcDoc={},b(a.srcDoc,c))}(this,function(a,b){var c,d,e=!!(\"srcdoc\"in document.createElement(\"iframe\")),f={compliant:function(a,b){b&&a.setAttribute(\"srcdoc\",b)},legacy:function(a,b){var c;a&&a.getAttribute&&(b?a.setAttribute(\"srcdoc\",b):b=a.getAttribute(\"srcdoc\"),b&&(c=\"javascript: window.frameElement.getAttribute('srcdoc');\",a.setAttribute(\"src\",c),a.contentWindow&&(a.contentWindow.location=c)))}},g=a;if(g.set=f.compliant,g.noConflict=function(){return window.srcDoc=b,g},!e)for(g.set=f.legacy,d=document.getElementsByTagName(\"iframe\"),c=d.length;c--;)g.set(d[c])});</script></body></html>",
                            url);
                } else {
                    // A null url leaves html null here, and build() then returns null even though
                    // an input was set, for example when content is an empty string and url is
                    // null.
                    html = url;
                }
            }


            // The stored content and url are the raw inputs, not the markup, so toBuilder can
            // reproduce the same result.
            return html != null ? new HtmlResource(html, staticResources, content, url) : null;
        }

    }
}
