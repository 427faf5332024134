/*
 * Holds a reflect Type in Gson's canonical form together with its raw class and a cached hash
 * code. The Type constructor takes the type directly, while the no-argument one reads the first
 * type argument of this class's generic superclass. Equality compares canonical types through
 * $Gson$Types.equals, and toString returns their readable form.
 */
package reflect.typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public final class TypeCapture<T>
{
	public final Class<? super T> rawType;
	public final int typeHash;
	public final Type type;

	public TypeCapture()
	{
		Type superclass = getClass().getGenericSuperclass();
		if (superclass instanceof Class<?>)
		{
			// A superclass that is a plain Class has no type arguments to read.
			throw new RuntimeException( "Missing type parameter." );
		}
		this.type = $Gson$Types.canonicalize( ( (ParameterizedType) superclass ).getActualTypeArguments()[0] );
		this.rawType = ( (Class<? super T>) $Gson$Types.getRawType( type ) );
		this.typeHash = type.hashCode();
	}

	public TypeCapture( Type type )
	{
		Objects.requireNonNull( type );
		this.type = $Gson$Types.canonicalize( type );
		this.rawType = ( (Class<? super T>) $Gson$Types.getRawType( this.type ) );
		this.typeHash = this.type.hashCode();
	}

	public final boolean equals( Object o )
	{
		if ( o instanceof TypeCapture )
		{
			return $Gson$Types.equals( type, ( (TypeCapture) o ).type );
		}
		return false;
	}

	public final int hashCode()
	{
		return this.typeHash;
	}

	public final String toString()
	{
		return $Gson$Types.typeToString( type );
	}
}
