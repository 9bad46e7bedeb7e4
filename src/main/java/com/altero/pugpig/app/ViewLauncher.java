package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class ViewLauncher
{
	Class<? extends ViewController> cls;
	Method method;
	Object[] args;
	
	RunnableWith onInitRunnable;
	RunnableWith onLoadRunnable;
	
	private ViewLauncher(Class<? extends ViewController> cls, Object[] args)
	{
		this.cls = cls;
		this.args = args;
		onInitRunnable = null;
		onLoadRunnable = null;
		method = null;
		
		// Pick the first init* method whose parameters accept the given arguments.
		for( Method m : cls.getDeclaredMethods() )
		{
			if( m.getName().startsWith("init") )
			{
				boolean matches = true;
				Class[] types = m.getParameterTypes();
				
				if( types.length == args.length )
				{
					for( int i = 0; i < args.length; ++i )
					{
						// A null argument matches any parameter type. A primitive parameter takes
						// its boxed class, the class of its default value in a one-element array.
						Class type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
						if( args[i] == null || type.isAssignableFrom(args[i].getClass()) )
							continue;
						
						matches = false;
						break;
					}
					
					if( matches )
					{
						method = m;
						// Allows init methods that are not public to be invoked.
						method.setAccessible(true);
						break;
					}
				}
			}
		}
		
		if( method == null )
			throw new NoSuchMethodError(Dispatch.describeMethod(cls, "init"));
	}
	
	public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object... args)
	{
		return new ViewLauncher(cls, args);
	}
	
	public ViewLauncher onInit(RunnableWith<? extends ViewController> runnable)
	{
		onInitRunnable = runnable;
		return this;
	}
	
	public ViewLauncher onLoad(RunnableWith<? extends ViewController> runnable)
	{
		onLoadRunnable = runnable;
		return this;
	}
}
