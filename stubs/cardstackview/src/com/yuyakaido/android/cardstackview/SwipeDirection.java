// Stand-in for yuyakaido card-stack-view 1.x's SwipeDirection: the way a card left the stack;
// written from this app's calls.
package com.yuyakaido.android.cardstackview;

public enum SwipeDirection {
    Left, Right, Top, Bottom
}
