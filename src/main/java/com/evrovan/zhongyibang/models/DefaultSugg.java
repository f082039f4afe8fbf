/*
 * Holds a suggestion's main text and optional secondary text; both getters return an empty string
 * in place of null.
 */
package com.evrovan.zhongyibang.models;

public class DefaultSugg {

    private String content;
    private String subContent;


    public DefaultSugg(String content)
    {
       // Delegates with a null subContent, so getSubContent then returns "".
       this(content, null);
    }

    public DefaultSugg(String content, String subContent)
    {
        this.content = content;
        this.subContent = subContent;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public String getSubContent() {
        return subContent == null ? "" : subContent;
    }
}
