package com.pridenor.hello.models;

import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.Utils;

/**
 * A representation of the user of the device. This is a special case RC2User filled from the locally stored
 * user details.
 */
public class MyUser extends RC2User {

    /**
     * Every field is set once, from the locally stored user details read through Utils at
     * construction.
     */
    public MyUser() {
        super();

        setUserId(Utils.getMyUserId());
        setFirstName(Utils.getMyFirstName());
        setLastName(Utils.getMyLastName());
        setFullName(Utils.getMyUserName());
        setEmailAddress(Utils.getMyUserEmail());
        setRecpassId(Utils.getMyRecpassId());
        setUserType(Utils.getMyUserType());
        setProfilePictureUrl(Utils.getMyUserPicture());
        setPhoneNumber(Utils.getMyPhoneNumber());
    }

}
