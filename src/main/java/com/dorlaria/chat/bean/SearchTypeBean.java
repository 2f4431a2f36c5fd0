package com.dorlaria.chat.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the "search_type" configuration: a search type, the ISearchTypeDetail class that searches it and
 * that class's parameters.
 */
public class SearchTypeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String className;
    private List<ChatConfigParams> configParams = new ArrayList<>();

    public SearchTypeBean(String type, String className, List<ChatConfigParams> configParams) {
        this.type = type;
        this.className = className;
        if (configParams != null) {
            this.configParams = configParams;
        }
    }

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public List<ChatConfigParams> getConfigParams() {
        return configParams;
    }
}
