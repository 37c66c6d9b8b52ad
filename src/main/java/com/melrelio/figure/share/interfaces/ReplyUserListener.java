package com.melrelio.figure.share.interfaces;

/**
 * 回复评论功能
 */
public interface ReplyUserListener {
    void replyUser(String userName, String userId, int position);
}
