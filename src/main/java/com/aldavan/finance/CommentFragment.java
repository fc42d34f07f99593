package com.aldavan.finance;

import android.os.Bundle;

/**
 * Paged list of a project's comments: the updates list and its layouts, asking for comments.
 */
public class CommentFragment extends ProjectNewsFragment {

    public static CommentFragment newInstance(String param1, String param2) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CommentFragment() {
        action = "getProjectComment";
    }
}
