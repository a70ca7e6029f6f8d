// Stand-in for the LikeButton library (no registry serves it): a heart that toggles on a tap and tells its listener.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends android.widget.TextView {

    private boolean liked;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isEnabled()) return;
                setLiked(!liked);
                if (onLikeListener == null) return;
                if (liked) onLikeListener.liked(LikeButton.this);
                else onLikeListener.unLiked(LikeButton.this);
            }
        });
    }

    /**
     * Heart characters stand in for the library's icons, and this stub runs no like animation.
     */
    private void show() {
        setText(liked ? "\u2665" : "\u2661");
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked != null && liked;
        show();
    }

    public boolean isLiked() {
        return liked;
    }
}
