/*
 * Stand-in for Simple Facebook's OnLikesListener: the sign-in stand-in's getLikes hands it the
 * local account's likes (setPages), and it delivers them page by page: onComplete with the first
 * page, then hasNext()/getNext() for the following ones. Pages are posted to the main looper.
 */
package com.sromku.simple.fb.listeners;

import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Like;

import java.util.ArrayList;
import java.util.List;

public abstract class OnLikesListener {
    private List<Like> likes = new ArrayList<Like>();
    private int pageSize = 1;
    private int next;

    public OnLikesListener() {
    }

    public void onComplete(List<Like> response) {
    }

    public void onFail(String reason) {
    }

    public void onException(Throwable throwable) {
    }

    public synchronized boolean hasNext() {
        return next < likes.size();
    }

    public synchronized void getNext() {
        if (hasNext())
            postPage();
    }

    /** Used by the stand-in SimpleFacebook: starts paging over these likes with the first page. */
    public synchronized void setPages(List<Like> likes, int pageSize) {
        this.likes = new ArrayList<Like>(likes);
        this.pageSize = Math.max(1, pageSize);
        next = 0;
        postPage();
    }

    private void postPage() {
        int from = next;
        next = Math.min(from + pageSize, likes.size());
        final List<Like> page = new ArrayList<Like>(likes.subList(from, next));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onComplete(page);
            }
        });
    }
}
