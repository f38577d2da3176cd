/*
 * Two checks that tell a pull gesture whether pulling down or up may begin.
 */
package com.crystal.ui;

/**
 * 下拉刷新 && 上滑加载更多
 *
 */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();

}
