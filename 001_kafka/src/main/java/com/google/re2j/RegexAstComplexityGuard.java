package com.google.re2j;

/**
 * Rejects regex ASTs whose estimated RE2-style program size would exceed the guard limit.
 *
 * <p>Literals contribute a per-rune cost, quantifiers contribute one instruction plus an extra
 * split for nullable unbounded bodies, bounded repetitions multiply their bodies' cost, and
 * alternation contributes one instruction per additional alternative. An estimate that overflows
 * is treated as {@link Long#MAX_VALUE} and rejected.
 */
public final class RegexAstComplexityGuard {

  // estimated program sizes above this value are rejected.
  private static final long MAX_PROGRAM_SIZE = 16_384L;

  // maximum AST nesting depth walked before the pattern is rejected.
  private static final int MAX_DEPTH = 1_000;

  private RegexAstComplexityGuard() {}

  /**
   * Returns the accepted estimate. Throws PatternSyntaxException when the estimate exceeds the
   * limit, the tree nests too deeply, or it holds a LEFT_PAREN or VERTICAL_BAR node.
   */
  public static long checkComplexity(String regex) throws PatternSyntaxException {
    // Perl-style parse flags.
    Regexp ast = Parser.parse(regex, RE2.PERL);
    long estimate;
    try {
      // A fixed 2 is added to the tree estimate, so a tree costing 2 reports 4.
      estimate = Math.addExact(cost(ast, 0).cost(), 2L);
    } catch (ArithmeticException overflow) {
      // an overflowing estimate is reported as the largest possible value.
      estimate = Long.MAX_VALUE;
    }
    // An estimate of exactly 16384 is still accepted.
    if (estimate > MAX_PROGRAM_SIZE) {
      throw new PatternSyntaxException("regular expression is too complex", regex);
    }
    return estimate;
  }

  /**
   * Pairs a cost with whether the node can match the empty string. add and multiply throw
   * ArithmeticException on overflow, which checkComplexity turns into rejection.
   */
  private record CostResult(long cost, boolean nullable) {
    CostResult add(long other) {
      return new CostResult(Math.addExact(cost, other), nullable);
    }

    CostResult multiply(long other) {
      return new CostResult(Math.multiplyExact(cost, other), nullable);
    }

    /**
     * Nullability can only be switched on here, never off.
     */
    CostResult orNullable(boolean other) {
      return new CostResult(cost, nullable || other);
    }
  }

  // Recursively estimates the program size of an AST node using checked arithmetic for each
  // operation; overflow surfaces as an ArithmeticException.
  private static CostResult cost(Regexp ast, int depth) {
    // The root is at depth 0, so at most 1000 levels are walked.
    if (depth >= MAX_DEPTH) {
      throw new PatternSyntaxException("regular expression is too complex", ast.op.toString());
    }
    return switch (ast.op) {
      case NO_MATCH -> new CostResult(0, false);
      case EMPTY_MATCH -> new CostResult(1, true);
      // An empty literal costs nothing and matches empty.
      case LITERAL -> new CostResult(ast.runes.length, ast.runes.length == 0);
      case CHAR_CLASS, ANY_CHAR_NOT_NL, ANY_CHAR -> new CostResult(1, false);
      case BEGIN_LINE, END_LINE, BEGIN_TEXT, END_TEXT, WORD_BOUNDARY,
          NO_WORD_BOUNDARY -> new CostResult(1, true);
      case CAPTURE -> cost(ast.subs[0], depth + 1).add(2);
      case STAR -> {
        CostResult sub = cost(ast.subs[0], depth + 1);
        // nullable bodies cost one extra instruction.
        long groupCost = sub.nullable() ? 2 : 1;
        // Star is always nullable. A body of cost 1 gives 2, and a nullable body of cost 2 gives
        // 4.
        yield sub.add(groupCost).orNullable(true);
      }
      case PLUS -> cost(ast.subs[0], depth + 1).add(1);
      case QUEST -> cost(ast.subs[0], depth + 1).add(1).orNullable(true);
      case CONCAT -> {
        long sum = 0;
        // An empty concatenation costs 0 and is nullable. One non-nullable part makes the whole
        // non-nullable.
        boolean nullable = true;
        for (Regexp sub : ast.subs) {
          CostResult subCost = cost(sub, depth + 1);
          sum = Math.addExact(sum, subCost.cost());
          nullable = nullable && subCost.nullable();
        }
        yield new CostResult(sum, nullable);
      }
      // Three alternatives of cost 1 give 3+2=5.
      case ALTERNATE -> {
        long sum = 0;
        boolean nullable = false;
        for (Regexp sub : ast.subs) {
          CostResult subCost = cost(sub, depth + 1);
          sum = Math.addExact(sum, subCost.cost());
          nullable = nullable || subCost.nullable();
        }
        // one extra instruction per additional alternative.
        yield new CostResult(sum, nullable).add(ast.subs.length - 1L);
      }
      case REPEAT -> repeatCost(ast, depth);
      case LEFT_PAREN, VERTICAL_BAR ->
          throw new PatternSyntaxException(
              "unsupported regular expression operator: " + ast.op, ast.op.toString());
      default -> throw new IncompatibleClassChangeError();
    };
  }

  // Unbounded repeats are costed like star/plus shapes; bounded repeats multiply the body cost
  // by max and add one instruction per optional copy.
  private static CostResult repeatCost(Regexp ast, int depth) {
    // {0,0} costs 1 and is nullable without walking the body, so no depth check happens below it.
    if (ast.min == 0 && ast.max == 0) {
      return new CostResult(1, true);
    }

    // Bounded repeats scale the body by max. A body of cost 1 gives 5*1+3=8 with {2,5}, and
    // 3*1+1=4 with {3,}.
    CostResult sub = cost(ast.subs[0], depth + 1);

    if (ast.max == -1) {
      if (ast.min == 0) {
        // {0,} -> same as star: nullable bodies cost one extra instruction.
        long groupCost = sub.nullable() ? 2 : 1;
        return sub.add(groupCost).orNullable(true);
      } else if (ast.min == 1) {
        // {1,} -> same as plus: sub + SPLIT
        return sub.add(1);
      } else {
        // {m,} -> m body copies plus one instruction
        return sub.multiply(ast.min).add(1);
      }
    }

    // Bounded repeat: max*sub + (max-min) optional splits.
    return sub.multiply(ast.max).add(ast.max - ast.min).orNullable(ast.min == 0);
  }
}
