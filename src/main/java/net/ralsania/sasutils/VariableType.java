package net.ralsania.sasutils;

/** The two kinds of SAS variable: a number or a fixed-width character string. */
public enum VariableType {
  NUMERIC,
  CHARACTER
}
