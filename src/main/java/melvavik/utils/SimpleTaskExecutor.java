package melvavik.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on background (daemon) threads, started as needed and reused while idle.
 */
public class SimpleTaskExecutor implements Executor
{
	private static SimpleTaskExecutor _instance;
	
	private final ExecutorService _pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "SimpleTaskExecutor");
		t.setDaemon(true);
		return t;
	});
	
	public static synchronized SimpleTaskExecutor getInstance()
	{
		if(_instance == null)
			_instance = new SimpleTaskExecutor();
		return _instance;
	}
	
	@Override
	public void execute(Runnable task)
	{
		_pool.execute(task);
	}
}
