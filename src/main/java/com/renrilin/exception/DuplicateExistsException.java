/*
 * Exception for a value that already exists under a name. Each constructor builds a fixed message
 * and records the offending pairs as name=value strings in the inherited objects list, passing any
 * cause on to DebugException.
 */
package com.renrilin.exception;

public class DuplicateExistsException extends DebugException {

  private static final long serialVersionUID = 1L;

  public DuplicateExistsException( String name, String value ) {
    super( "Duplicate already exists for " + name + " (" + value + ")." );
    this.addObjects ( new Object [] {
      name + "=" + value
    });
  }
  
  public DuplicateExistsException( String name, String value, Throwable cause ) {
    super( "Duplicate already exists for " + name + " (" + value + ")." , cause);
    this.addObjects ( new Object [] {
      name + "=" + value
    });
  }
  
  public DuplicateExistsException( String[] name, String[] value ) {
    super( "Duplicate already exists." );
    // Pairs are recorded only when both arrays are non-null and equal in length, e.g.
    // {"id","code"} with {"7","x"} gives id=7 and code=x; otherwise no pairs are added.
    if ( ( name != null && value != null ) && ( name.length == value.length ) ) {
      for ( int i = 0; i < name.length; i++) {
        this.addObjects ( new Object [] {
          name [ i ] + "=" + value [ i ]
        });
      }
    }
  }
  
  public DuplicateExistsException( String[] name, String[] value, Throwable cause ) {
    super( "Duplicate already exists." , cause);
    if ( ( name != null && value != null ) && ( name.length == value.length ) ) {
      for ( int i = 0; i < name.length; i++) {
        this.addObjects ( new Object [] {
          name [ i ] + "=" + value [ i ]
        });
      }
    }
  }
}
