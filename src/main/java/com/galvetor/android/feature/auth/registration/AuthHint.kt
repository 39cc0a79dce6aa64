/*
 * Kinds of hint shown beside a registration field while its input is checked.
 */
package com.galvetor.android.feature.auth.registration

enum class AuthHint { NEUTRAL, CHECKING, SUCCESS, ERROR }
