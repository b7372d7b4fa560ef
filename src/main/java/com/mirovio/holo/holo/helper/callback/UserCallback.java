/*
 * Callback interface delivering a User object through onUser.
 */
package com.mirovio.holo.holo.helper.callback;

import com.mirovio.holo.holo.bean.User;

public interface UserCallback {
    void onUser(User user);
}
