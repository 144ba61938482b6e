package rs.core.data;

interface ScriptResult
{
	void onResult(String result);
	void onError(String error);
}
