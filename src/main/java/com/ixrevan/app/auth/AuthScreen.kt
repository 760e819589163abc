/*
 * Lists the five auth screens, from sign-in and sign-up to the password reset.
 */
package com.ixrevan.app.auth

enum class AuthScreen { SIGN_IN, SIGN_UP, VERIFY_SIGNUP, FORGOT_EMAIL, FORGOT_RESET }
