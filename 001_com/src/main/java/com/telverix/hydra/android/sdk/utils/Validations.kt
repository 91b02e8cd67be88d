/*
 * Checks user-entered strings and returns a ValidationResult whose isError is true when the input
 * is rejected and whose message names the first rule it broke; valid input gets false and an empty
 * message. Each method runs its checks in a fixed order and stops at the first failure, so only
 * one message is ever reported.
 */
package com.telverix.hydra.android.sdk.utils

import android.text.TextUtils
import android.util.Patterns
import java.util.regex.Pattern

class Validations {
    companion object {
        /**
         * Only emptiness is checked, so a string of spaces passes.
         */
        fun isValidCUID(cuid: String): ValidationResult {
            if (cuid.isNotEmpty())
                return ValidationResult(
                    false, ""
                )
            else
                return ValidationResult(
                    true, "Cuid should not be empty"
                )
        }

        /**
         * The whole string must match Android's EMAIL_ADDRESS pattern; empty input fails before
         * the matcher runs.
         */
        fun isValidEmail(email: String): ValidationResult {
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email)
                    .matches()
            ) return ValidationResult(
                true, "Invalid email format"
            )
            else return ValidationResult(
                false, ""
            )
        }


        /**
         * Checks run in order: empty, then digits, then special characters, so "R2D2" is rejected
         * for its digits.
         */
        fun isValidName(name: String): ValidationResult {
            if (name.isEmpty()) return ValidationResult(
                true, "Name should not be empty"
            )
            else {
                val regex = Pattern.compile(".*\\d.*")
                val m = regex.matcher(name)
                if (m.find()) {
                    return ValidationResult(
                        true, "Name should not contain numbers"
                    )
                } else {
                    //Specials Character
                    val regex1 = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]")
                    // The class includes the hyphen, apostrophe, dot and backslash, so
                    // "Anna-Marie" fails, while spaces and underscores are absent and "Anna Marie"
                    // passes.
                    val m1 = regex1.matcher(name)
                    if (m1.find()) {
                        return ValidationResult(
                            true, "No special characters allowed in Name"
                        )
                    }
                    return ValidationResult(
                        false, ""
                    )
                }
            }
        }

        /**
         * With needToCheckEmpty false, an empty last name skips the empty error and, having no
         * digit or special character, comes back valid.
         */
        fun isValidLastName(name: String, needToCheckEmpty: Boolean = true): ValidationResult {
            if (name.isEmpty() && needToCheckEmpty) return ValidationResult(
                true, "Lastname should not be empty"
            )
            else {
                //Check numeric
                if (name.matches(Regex(".*\\d.*"))) {
                    return ValidationResult(
                        true, "Lastname should not contain numbers"
                    )
                } else {
                    // This is the same character class as in isValidName, so first and last names
                    // accept and reject the same characters.
                    val regex = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]")
                    //Specials Character
                    val m = regex.matcher(name)

                    return if (m.find()) {
                        ValidationResult(
                            true, "No special characters allowed in Lastname"
                        )
                    } else {
                        ValidationResult(
                            false, ""
                        )
                    }
                }
            }
        }

        fun isValidPhone(phone: String): ValidationResult {
            // The length floor is checked before the pattern, so "12345" gets the shorter-length
            // message.
            if (phone.length < 7) {
                return ValidationResult(
                    true, "Invalid phone format, it should not be less than 7 chars"
                )
            }
            // Each of the three alternatives allows an optional + with one to three digits and a
            // space before it. They accept 3-3-4 digits, as in "(123) 456-7890"; three groups of
            // three, as in "123 456 789"; and 3-2-2-2, as in "123 45 67 89".
            val numberPattern = Pattern.compile(
                "^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$" +
                        "|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?){2}\\d{3}$" +
                        "|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?)(\\d{2}[ ]?){2}\\d{2}$"
            )

            return if (numberPattern.matcher(phone).matches()) ValidationResult(
                false, ""
            )
            else ValidationResult(
                true, "Invalid phone format"
            )
        }

        fun isValidPinCode(pinCode: String): ValidationResult {
            if (pinCode.isEmpty()) return ValidationResult(
                true, "Pin code should not be empty"
            )
            if (pinCode.length < 6) return ValidationResult(
                true, "Pin code should not be less than 6 chars"
            )


            // This requires a first digit from 1 to 9, two more digits, at most one whitespace,
            // then three digits: "123 456" passes, while "012345" and "12 345" fail.
            val regex = "^[1-9]{1}[0-9]{2}\\s{0,1}[0-9]{3}$"
            val p = Pattern.compile(regex)
            val m = p.matcher(pinCode)

            // Characters are tested before the pattern, so "12a456" reports only numbers rather
            // than an invalid pincode.
            return when {
                !pinCode.matches(Regex("^[0-9\\s]*$")) -> ValidationResult(
                    true, "Should contain only numbers"
                )
                !m.matches() -> ValidationResult(
                    true, "Please enter valid pincode"
                )
                else -> ValidationResult(
                    false, ""
                )
            }

        }

        /**
         * As in isValidCUID, only emptiness is checked.
         */
        fun isValidEventName(evenName: String): ValidationResult {
            if (evenName.isNotEmpty())
                return ValidationResult(
                    false, ""
                )
            else
                return ValidationResult(
                    true, "Event name should not be empty"
                )
        }
    }
}
