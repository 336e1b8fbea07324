/*
 * Builds IntelliJ character patterns that widen Java identifier rules with '@', '#' and digits;
 * start from customCharacter() and chain a condition method onto it.
 */
package com.jetbrains.rdclient.completion.riderCompletionSupport.helpers;

import com.intellij.patterns.ObjectPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

class CustomCharPattern extends ObjectPattern<Character, CustomCharPattern> {

  protected CustomCharPattern() {
    super(Character.class);
  }

  public static CustomCharPattern customCharacter() {
    return new CustomCharPattern();
  }

  public CustomCharPattern csharpIdentifierPart() {
    return with(new PatternCondition<Character>("csharpIdentifierPart") {
      @Override
      public boolean accepts(@NotNull Character character, ProcessingContext context) {
        // '@' and '#' pass here though Java rejects them: '#' gives false from
        // isJavaIdentifierPart but true overall.
        return Character.isJavaIdentifierPart(character) || character == '@' || character == '#' ||
          Character.isDigit(character);
      }
    });
  }

  public CustomCharPattern csharpIdentifierStart() {
    return with(new PatternCondition<Character>("csharpIdentifierStart") {
      @Override
      public boolean accepts(@NotNull Character character, ProcessingContext context) {
        // Digits also pass, so unlike Java's start rule, '7' is accepted as a first character.
        return Character.isJavaIdentifierStart(character) || character == '@' || character == '#' ||
          Character.isDigit(character);
      }
    });
  }
}
