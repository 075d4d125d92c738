/*
 * Parses a comma-separated rule spec into a rule list, with each rule's parameters following "|".
 * Each rule's message is then checked through the static validatePassword. An unknown rule name
 * makes parsing throw.
 */
package com.cynerio.commons.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Password rules, static form.
 */
class PasswordValidatorTest {

    @Test
    void eachRuleReportsItsMessage() {
        List<PasswordValidator.PwdValidatorInfo> rules = PasswordValidator
                .generateValidatorInfoList("length|8|12, repeatLength|3, straightLength|4, checkPwdChar");

        // The spec sets length 8 to 12, repeats below 3, keyboard runs below 4 and mixed character
        // classes. "zzz" trips the repeat rule, uppercase "ASDF" still counts as a keyboard run,
        // and "kim20319" lacks a special character.
        assertEquals("암호길이는 8 ~ 12 범위내여야 합니다. ", PasswordValidator.validatePassword(rules, "a1!"));
        assertEquals("동일한 문자를 연속해서 3회 이상 사용할수 없습니다.", PasswordValidator.validatePassword(rules, "zz1!zzz9q"));
        assertEquals("키보드상에서 연속한 위치에 있는 문자들을 4자이상 사용할 수 없습니다.", PasswordValidator.validatePassword(rules, "z9!ASDF7"));
        assertEquals("영문자,숫자,특수문자를 혼합하여 입력해야 합니다.", PasswordValidator.validatePassword(rules, "kim20319"));
        assertEquals("", PasswordValidator.validatePassword(rules, "Kim#2031!"));

        assertThrows(RuntimeException.class, () -> PasswordValidator.generateValidatorInfoList("length|8|12,noSuchRule"));
    }
}
