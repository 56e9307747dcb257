/*
 * Enumerates post filters with ids 1 to 3, each with a label and a display string resource; only
 * id and resource are exposed, and the label is never read here.
 */
package com.dalvivex.util.filter;

import com.dalvivex.R;

public enum PostType {
    ALL(1, "All", R.string.post_type_all),
    OFFERS(2, "Following", R.string.post_type_offers),
    STATES(3, "News", R.string.post_type_states);

    private Integer id;
    private String label;
    private Integer labelRes;


    private PostType(Integer id, String label, Integer labelResource) {
        this.id = id;
        this.label = label;
        this.labelRes = labelResource;
    }

    public Integer getId() {
        return this.id;
    }

    public Integer getLabelRes() {
        return labelRes;
    }
}
