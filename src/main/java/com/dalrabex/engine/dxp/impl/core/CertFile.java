package com.dalrabex.engine.dxp.impl.core;

import com.dalrabex.engine.core.ConfigurationBean;

/**
 * The uploaded certificate of the remote party, Base64 encoded.
 */
public class CertFile implements ConfigurationBean {
    /**
     * Base64 text as given; this class neither decodes nor checks it.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
