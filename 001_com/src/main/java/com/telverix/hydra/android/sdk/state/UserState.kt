package com.telverix.hydra.android.sdk.state

/**
 * Represents the state of the visitor to give a flow to the user experience
 *
 */
enum class UserState {
    /**
     * For the first time user
     */
    NONE,

    /**
     * If legacy user logins with UserId
     */
    LEGACY_REGISTERED,

    /**
     * If unknown user enters into app
     */
    VISITOR,

    /**
     * User state post visitor and registered legacy use are merged
     */
    MERGED,
    
    /**
     * User signed out
     */
    SIGNED_OUT
}
