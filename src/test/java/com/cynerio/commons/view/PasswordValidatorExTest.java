/*
 * Loads password validator beans from a Spring XML context. defaultValidator applies the built-in
 * rules. pinValidator has configured rules and character classes that replace the defaults.
 * validatePassword returns the failing rule's message, or an empty string when every rule passes.
 */
package com.cynerio.commons.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Password rules as beans: the defaults, then configured rules and character classes.
 */
class PasswordValidatorExTest {

    @Test
    void defaultRulesRejectWeakPasswordsWithTheirMessages() {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("context/password-validator.xml")) {
            PasswordValidatorEx validator = ctx.getBean("defaultValidator", PasswordValidatorEx.class);

            // Six characters is below the default minimum of 8. The length message ends with a
            // trailing space.
            assertEquals("암호길이는 8 ~ 20 범위내여야 합니다. ", validator.validatePassword("a1!b2@"));
            // "aaaa" repeats one character four times, and "qwer" is four adjacent keyboard keys.
            // "hyomjbalz" is all letters, so it fails the character-class rule with
            // DEFAULT_CHAR_ERROR.
            assertEquals("동일한 문자를 연속해서 4회 이상 사용할수 없습니다.", validator.validatePassword("xaaaa1!zq"));
            assertEquals("키보드상에서 연속한 위치에 있는 문자들을 4자이상 사용할 수 없습니다.", validator.validatePassword("1qwer!zx9"));
            assertEquals(PasswordValidatorEx.DEFAULT_CHAR_ERROR, validator.validatePassword("hyomjbalz"));
            assertEquals("", validator.validatePassword("Kim#2031!ok"));
        }
    }

    @Test
    void configuredRulesAndCharClassesReplaceDefaults() {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("context/password-validator.xml")) {
            PasswordValidatorEx validator = ctx.getBean("pinValidator", PasswordValidatorEx.class);

            // The pin bean allows digits only, with a length of 4 to 6. "1111" passes, so the
            // default repeat rule is not in force for this bean. Seven digits fails the length
            // rule.
            assertEquals("digits only", validator.validatePassword("12a4"));
            assertEquals("", validator.validatePassword("1357"));
            assertEquals("", validator.validatePassword("1111"));
            assertEquals("암호길이는 4 ~ 6 범위내여야 합니다. ", validator.validatePassword("1357913"));
        }
    }
}
