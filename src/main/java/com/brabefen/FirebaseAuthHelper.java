/*
 * Gets a Firebase ID token for the signed-in user and reports it through TokenCallback. When no
 * user is signed in, it first signs in anonymously and then asks the new user for the token.
 * signIn only makes sure some user is signed in. Both methods log each step to Crashlytics. The
 * outcome always comes from the complete listener of the last task, while the failure listeners
 * only record the exception, so a caller gets exactly one callback per request.
 */
package com.brabefen;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

/**
 * Get firebase auth token.
 */

class FirebaseAuthHelper {
	/**
	 * Results for getToken. onFailure carries no reason, because the exception goes only to
	 * Crashlytics.
	 */
	public interface TokenCallback {
		void onSuccess(String token);
		void onFailure();
	}

	public interface SignInCallback {
		void onComplete();
	}

	/**
	 * forceRefreshToken is passed to getIdToken, where true makes Firebase fetch a fresh token
	 * instead of returning a cached one.
	 */
	static void getToken(final boolean forceRefreshToken, final TokenCallback callback) {
		Crashlytics.log(Log.DEBUG, "getToken", "getToken: forceRefreshToken:" + forceRefreshToken);
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		if (currentUser != null) {
			Crashlytics.log(Log.DEBUG, "getToken", "getToken: Already signed");
			final Task<GetTokenResult> getIdTokenTask = currentUser.getIdToken(forceRefreshToken);
			getIdTokenTask
							.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
								@Override
								public void onComplete(Task<GetTokenResult> task) {
									// A complete listener runs on success and on failure, so this
									// branch alone decides which callback method the caller gets.
									if (task.isSuccessful()) {
										Crashlytics.log(Log.DEBUG, "getToken", "getToken: getIdToken success");
										callback.onSuccess(task.getResult().getToken());
									} else {
										callback.onFailure();
									}
								}
							});

			// Runs alongside the complete listener on the same failed task and only logs, so the
			// callback is not invoked twice.
			getIdTokenTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Crashlytics.log(Log.DEBUG, "getToken", "getToken: getIdToken failure");
					Crashlytics.logException(e);
				}
			});
		} else {
			// With no current user, an anonymous account is created first; the token is requested
			// only after that sign-in succeeds.
			final Task<AuthResult> signInTask = FirebaseAuth.getInstance().signInAnonymously();
			signInTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(Task<AuthResult> task) {
					if (task.isSuccessful()) {
						Crashlytics.log(Log.DEBUG, "getToken", "getToken: signInAnonymously success");
						// After a successful anonymous sign-in, getCurrentUser returns the new
						// user, whose token is then requested with the same refresh flag.
						final Task<GetTokenResult> getIdTokenTask = FirebaseAuth
										.getInstance()
										.getCurrentUser()
										.getIdToken(forceRefreshToken);
						getIdTokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
							@Override
							public void onComplete(Task<GetTokenResult>
															task) {
								if (task.isSuccessful()) {
									Crashlytics.log(
													Log.DEBUG,
													"getToken",
													"getToken: getIdToken success");
									callback.onSuccess(task.getResult().getToken());
								} else {
									callback.onFailure();
								}
							}
						});

						getIdTokenTask.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Crashlytics.log(
												Log.DEBUG,
												"getToken",
												"getToken: getIdToken failure");
								Crashlytics.logException(e);
							}
						});
					} else {
						// A failed sign-in ends the request here with onFailure; no token is
						// attempted.
						callback.onFailure();
					}
				}
			});

			signInTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Crashlytics.log(Log.DEBUG, "getToken", "getToken: signInAnonymously failure");
					Crashlytics.logException(e);
				}
			});
		}
	}

	/**
	 * Calls onComplete on every branch, whether the anonymous sign-in succeeded or failed, so
	 * callers must check getCurrentUser themselves to know the result.
	 */
	static void signIn(final SignInCallback callback) {
		Crashlytics.log(Log.DEBUG, "signIn", "signIn");
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		if (currentUser != null) {
			Crashlytics.log(Log.DEBUG, "signIn", "signIn: Already signed");
			callback.onComplete();
		} else {
			final Task<AuthResult> signInTask = FirebaseAuth.getInstance().signInAnonymously();
			signInTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override public void onComplete(Task<AuthResult> task) {
					if (task.isSuccessful()) {
						if(FirebaseAuth.getInstance().getCurrentUser() != null) {
							Crashlytics.log(Log.DEBUG, "signIn", "signIn: signInAnonymously success");
							callback.onComplete();
						} else {
							callback.onComplete();
						}
					} else {
						callback.onComplete();
					}
				}
			});

			signInTask.addOnFailureListener(new OnFailureListener() {
				@Override public void onFailure(Exception e) {
					Crashlytics.log(Log.DEBUG, "signIn", "signIn: signInAnonymously failure");
					Crashlytics.logException(e);
				}
			});
		}
	}



}
