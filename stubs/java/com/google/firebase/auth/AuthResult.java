package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in result (the app reads nothing from it).
 */
public class AuthResult {
}
