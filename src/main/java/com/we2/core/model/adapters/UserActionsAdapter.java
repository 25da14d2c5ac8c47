/*
 * Implements User.UserActions with empty callbacks except onApiError, which logs the error's code
 * and message. A subclass can override only the callbacks it needs and keep this logging.
 */
package com.we2.core.model.adapters;

import com.we2.core.model.User;
import com.we2.ln.Ln;

import java.util.ArrayList;

public class UserActionsAdapter implements User.UserActions {

    @Override
    public void getPeopleAround(ArrayList<User> usersAround) {

    }

    @Override
    public void onApiError(com.we2.core.model.Error error) {
        Ln.e("onApiError %s %s", error.getCode(), error.getMessage());
    }

    @Override
    public void updatePhoto(User user) {

    }

    @Override
    public void registeredByEmail(User user) {

    }

    @Override
    public void onRegisterEmployee(User user) {

    }

    @Override
    public void onLoginManagerOrEmployee(User user) {
    }

    @Override
    public void onGetUserInfoIM(User user) {

    }
}
