package rs.core.ui;

import android.content.Context;
import android.os.RemoteException;

import bsh.EvalError;
import bsh.Interpreter;

import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;

/**
 * Выполняет сценарий (текст скрипта) по запросу клиента сервиса и возвращает ему результат
 */
public class SuperUser {
	private Context _context;
	private ScriptResult _result;

	/**
	 * @param context Контекст, доступный сценарию как переменная context
	 * @param result Получатель результата или null
	 */
	public SuperUser(Context context, ScriptResult result) {
		_context = context;
		_result = result;
	}

	/**
	 * Выполняет сценарий и передаёт его результат или ошибку получателю
	 * @param scenario Текст сценария
	 */
	public void execute(String scenario) {
		// A new interpreter for each call, so variables from one scenario never reach the next.
		Interpreter interpreter = new Interpreter();
		interpreter.set("context", _context);
		try {
			Object ret = interpreter.eval(scenario);
			// A null result is passed as null, not as the string "null".
			if(_result != null)
				_result.onResult(ret == null ? null : String.valueOf(ret));
		} catch (EvalError e) {
			RSCoreLog.e("Error executing scenario", e);
			// The error report has its own try, so a failure to send it is logged and not
			// rethrown.
			try {
				if(_result != null)
					_result.onError(e.getMessage());
			} catch (RemoteException re) {
				RSCoreLog.e("Error returning scenario error", re);
			}
		} catch (RemoteException e) {
			RSCoreLog.e("Error returning scenario result", e);
		}
	}
}
