/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A node of the typed tree BreParser builds.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A node of a parsed BRE expression.
 */
public interface IBreExpression
{
}
