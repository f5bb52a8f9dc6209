/*
 * Renders a SQL template by evaluating each {...} part as a SpEL expression against the parameter
 * map and splicing the result into the literal text around it.
 */
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * SQL模板渲染: 每个{...}按参数求值后替换
 */
public class Expression {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{", "}");

    public static String run(String source, Map<String, Object> params) {
        StandardEvaluationContext context = new StandardEvaluationContext(params);
        // Lets bare names read map keys, e.g. {condition} with condition = 'id > 0' yields id > 0.
        context.addPropertyAccessor(new MapAccessor());
        return PARSER.parseExpression(source, TEMPLATE).getValue(context, String.class);
    }
}
