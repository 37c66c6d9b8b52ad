/*
 * Callback that passes the target user's id and name and the comment id for a reply.
 */
package com.melrelio.figure.share.interfaces;

/**
 * 回复评论功能
 */
public interface ReplyUserListener {
    void replyUser(String userId, String userName, int commentId);
}
