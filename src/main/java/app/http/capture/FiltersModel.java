/*
 * Immutable holder for the filter settings that decide what gets captured: a payload size, a
 * sample rate, and collections of status codes, hosts, content types and URL include and exclude
 * patterns. The fields are public and final, and each getter returns the same reference as its
 * field. In the connection wrapper, the max payload size is the limit passed when a response
 * stream is wrapped for capture.
 */
package app.http.capture;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Holds the filter settings that decide which HTTP requests are captured.
 */
public class FiltersModel {
    /**
     * The maximum payload size to capture in bytes
     */
    public final int maxPayloadSize;
    /**
     * The sample rate of the events to capture
     */
    public final int sampleRate;
    /**
     * Status code and host collections, like the others, are stored as passed in and not copied. A
     * caller that later changes the collection changes this model too, and null is accepted.
     */
    public final Collection<Integer> statusCodes;
    public final Collection<String> hosts;
    /**
     * The content types of the events to capture
     */
    public final Collection<String> contentTypes;
    /**
     * URL patterns are held in separate include and exclude lists; this class only stores them and
     * does no matching.
     */
    public final Collection<Pattern> urlRegexesToInclude;
    public final Collection<Pattern> urlRegexesToExclude;

    /**
     * Assigns every argument as given with no validation, so a zero or negative size or a null
     * collection passes straight through.
     */
    public FiltersModel(int maxPayloadSize, int sampleRate, Collection<Integer> statusCodes, Collection<String> hosts, Collection<String> contentTypes, Collection<Pattern> urlRegexesToInclude, Collection<Pattern> urlRegexesToExclude) {
        this.maxPayloadSize = maxPayloadSize;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.urlRegexesToInclude = urlRegexesToInclude;
        this.urlRegexesToExclude = urlRegexesToExclude;
    }

    public Collection<String> getContentTypes() {
        return contentTypes;
    }

    public Collection<String> getHosts() {
        return hosts;
    }

    public int getMaxPayloadSize() {
        return maxPayloadSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public Collection<Integer> getStatusCodes() {
        return statusCodes;
    }

    public Collection<Pattern> getUrlRegexesToExclude() {
        return urlRegexesToExclude;
    }

    public Collection<Pattern> getUrlRegexesToInclude() {
        return urlRegexesToInclude;
    }

    @Override
    public String toString() {
        // The labels here differ slightly from the field names ("maxPayLoadSize",
        // "urlRegexToInclude"), so log searches must use these spellings.
        return  "FiltersModel{" +
                "maxPayLoadSize=" + maxPayloadSize +
                ", sampleRate=" + sampleRate +
                ", statusCodes=" + statusCodes +
                ", hosts=" + hosts +
                ", contentTypes=" + contentTypes +
                ", urlRegexToInclude=" + urlRegexesToInclude +
                ", urlRegexToExclude=" + urlRegexesToExclude +
                '}';
    }
}
