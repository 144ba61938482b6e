/*
 * Turns nested Maps and Lists into an XML text and back, where each entry is a Value element whose
 * xsi:type attribute decides how its text is written and read. store and storeraw add the root
 * element and call storeContent (Key/Value pairs) or storeArray (a run of Values); both pass every
 * element to storeValue, which recurses for nested Maps and Lists. load moves a pull parser
 * forward, remembers whether the next text is a key or a value, and calls itself with a new
 * container for a nested Map or Array. The nested call shares the same parser and advances it.
 */
package rs.core.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Класс для предоставления возможности сохранить или
 * считать Map<String,Object> или List<Object> в/из строка(xml)
 * 
 * Все внутренние объекты обрабатываются по регламенту 
 * Примитивное данные будут отконвертированы в соответсвтующие типы
 * Массивы должны быть = List
 * Могут использоваться вложенные массивы
 */
public class OneCSerializer {
	/**
	 * Marker for an xs:nil value during parsing, because a null value in load means nothing is
	 * waiting to be stored; it becomes a real null just before it goes into the container.
	 */
	private static final Object NULL_OBJECT = new Object();
	
	//Предусматривается всегда использование методов сериализации
	private OneCSerializer(){}

	
	/**
	 * Parses a whole XML string into out, normally an empty Map or List; any exception, including
	 * a null data string failing in getBytes, is logged and gives false.
	 */
	public static boolean load(Object out,String data) {
		try {
		    //Считываем данные из строки
	        ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")));
	        
	        //Парсим данные
	        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = xppf.newPullParser();
		    // The parser now stands at START_DOCUMENT, so the inner load reads until the document
		    // ends.
		    xpp.setInput(is,"UTF-8");
		    boolean res = load(out,xpp);
		    is.close();
		    return res;
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * Fills out from the parser's current position until the element it stands on closes, or the
	 * document ends. Gives false only for null arguments or a parser or I/O exception; a value
	 * that fails to convert is skipped. The parser is left on the closing tag, so an outer call to
	 * this method carries on after the nested element.
	 */
	public static boolean load(Object out,XmlPullParser xpp) {
		if(out==null||xpp==null) return false;
		try {
			int eventId = xpp.getEventType();
			String tagName = xpp.getName();
			// At document start the loop ends at END_DOCUMENT; otherwise it ends at the END_TAG
			// with the same name and depth as the start tag, so inner elements with that name do
			// not stop it.
			int endEvent = eventId==XmlPullParser.START_DOCUMENT ? XmlPullParser.END_DOCUMENT : XmlPullParser.END_TAG;
			int depth = xpp.getDepth();
			// 0 ignores text, 1 takes the next text as the key name, 2 reads the next text as a
			// value of the given type.
			int status = 0;
			String type = null;
			String keyname = null;
			Object value = null;
			while(true) {
				eventId = xpp.next();
				//Читаем до конца документа или до закрытия тега, на котором стоял парсер
				if(eventId == XmlPullParser.END_DOCUMENT || (eventId == endEvent && (tagName==null || (tagName.equals(xpp.getName()) && xpp.getDepth() == depth)))) break;
				if(eventId == XmlPullParser.START_TAG) {
					if("Key".equals(xpp.getName())) {
						status = 1;
					}
					else if("Value".equals(xpp.getName())) {
                        type = null;
						for(int i=0;i<xpp.getAttributeCount();i++) {
							if("type".equals(xpp.getAttributeName(i))||"xsi:type".equals(xpp.getAttributeName(i))) {
								type = xpp.getAttributeValue(i);
								break;
							}
						}
						// A Value without a type attribute is ignored and its text is not read.
						if(type == null) {
							status = 0;
							continue;
						}
						status = 2;
						// The nested call reads up to this Value's closing tag, so no TEXT event
						// for it reaches this loop.
						if("Map".equals(type)) {
							Map<Object,Object> map = new HashMap<Object,Object>();
							if(!load(map,xpp)) {
								value = null;
								// The key is dropped, so the next value is not stored under it.
								keyname = null;
								continue;
							}
							value = map;
						}
						else if("Array".equals(type)) {
							ArrayList<Object> list = new ArrayList<Object>();
							if(!load(list,xpp)) {
								value = null;
								keyname = null;
								continue;
							}
							value = list;
						}
					}
				}
				else if(eventId == XmlPullParser.TEXT) {
					// The key is kept as written, with no URL decoding, and is always a String.
					if(status == 1) keyname = xpp.getText();
					else if(status == 2) {
						try {
							if("xs:decimal".equals(type)) {
								String text = xpp.getText();
								// "0x1F" becomes the Long 31, "2.5" the Double 2.5, and "42" the
								// Long 42.
								if(text.startsWith("0x")) value = Long.parseLong(text.replace("0x", ""),16);
								else if(text.contains(".")) value = Double.parseDouble(text);
								else value = Long.parseLong(text);
							}
							else if("xs:nil".equals(type)) {
								// The text is not read, but a Value with no text gives no TEXT
								// event and is not stored; storeValue writes "null" as the text.
								value = NULL_OBJECT;
							}
							else if("xs:boolean".equals(type)) {
								value = Boolean.parseBoolean(xpp.getText());
							}
							else if("xs:string".equals(type)) {
								// Reverses the URL encoding done in storeValue, so "+" becomes a
								// space again.
								value = URLDecoder.decode(xpp.getText(), "UTF-8");
							}
                            else if("xs:base64Binary".equals(type)) {
                                value = Base64.decode(xpp.getText(), Base64.DEFAULT);
                            }
                            else if("d4p1:Picture".equals(type)) {
                            	// Same decoding as base64Binary, wrapped so it comes back as the
                            	// ByteBuffer type that storeValue writes as a picture.
                            	byte[] data = Base64.decode(xpp.getText(), Base64.DEFAULT);
                                value = ByteBuffer.wrap(data);
                                
                            }
							else if("xs:dateTime".equals(type)) {
								// Parts missing from the text keep the current date and time, but
								// milliseconds are zero. For example, "2020-01-05T10:20:30" sets
								// month 0, because Calendar months start at zero.
								Calendar date = Calendar.getInstance();
								date.set(Calendar.MILLISECOND, 0);
								String time = xpp.getText();
								if(time != null && time.length() > 0) {
									String[] parts = time.split("T");
									// Text with no "T" keeps the current date and time. A date or
									// time half that does not split into three parts is left
									// unchanged. Seconds such as "30Z" or "30.5" make parseInt
									// throw, and the entry is then skipped.
									if(parts.length > 1) {
										String[] fields = parts[0].split("-");
										if(fields.length==3) {
											date.set(Calendar.YEAR, Integer.parseInt(fields[0]));
											date.set(Calendar.MONTH, Integer.parseInt(fields[1]) - 1);
											date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[2]));
										}
										fields = parts[1].split(":");
										if(fields.length==3) {
											date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[0]));
											date.set(Calendar.MINUTE, Integer.parseInt(fields[1]));
											date.set(Calendar.SECOND, Integer.parseInt(fields[2]));
										}
									}
								}
								value = date;
							}
						} catch(Exception e) {
							// Conversion errors are only logged; value stays unset, so nothing is
							// added for this element.
							e.printStackTrace();
						}
					}
					// Any text event resets the state, so text outside a Key or Value is never
					// taken as a key or a value.
					status = 0;
				}
				else if(eventId == XmlPullParser.END_TAG && status == 2 && "xs:string".equals(type)) {
					// An empty string Value gives no TEXT event
					value = "";
					status = 0;
				}
				// In a Map a value is stored only once a key was read, which depends on Key coming
				// before Value in a pair, as storeContent writes them. In a List values are added
				// in document order.
				if(value != null) {
					if(out instanceof Map && keyname != null) {
                        if(value == NULL_OBJECT) value = null;
						((Map<Object,Object>) out).put(keyname,value);
						value = null;
						keyname = null;
					}
					else if(out instanceof List) {
                        if(value == NULL_OBJECT) value = null;
						((List<Object>) out).add(value);
						value = null;
					}
				}
			}
			return true;
		}
		catch(XmlPullParserException e) { e.printStackTrace(); }
		catch(IOException e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * A null or unsupported object is written as xs:nil.
	 */
	private static String storeValue(Object obj) {
		StringBuilder builder = new StringBuilder();
		builder.append("<Value xsi:type=\"");
		// Any Number is written with toString and read back as Long or Double, so Integer 7
		// returns as Long 7. ByteBuffer and String are tested before Map and List.
		if(obj instanceof Number) {
			builder.append("xs:decimal\">");
			builder.append(obj.toString());
		}
		else if(obj instanceof Boolean) {
			builder.append("xs:boolean\">");
			builder.append(obj.toString());
		}
		else if(obj instanceof Calendar) {
			builder.append("xs:dateTime\">");
			Calendar date = (Calendar) obj;
			// Month 0, day 5 of 2020 at 10:20:30 gives "2020-01-05T10:20:30"; milliseconds and
			// time zone are not written.
			builder.append(String.format("%d-%02d-%02dT%02d:%02d:%02d",date.get(Calendar.YEAR),date.get(Calendar.MONTH)+1,date.get(Calendar.DAY_OF_MONTH),date.get(Calendar.HOUR_OF_DAY),date.get(Calendar.MINUTE),date.get(Calendar.SECOND)));
		}
        else if(obj instanceof ByteBuffer) {
            ByteBuffer data = (ByteBuffer) obj;
            // Only this type carries the namespace and t attributes; load reads only the type.
            builder.append("d4p1:Picture\"  xmlns:d4p1=\"http://v8.1c.ru/8.1/data/ui\"  t=\"false\">");
            // array() reads the whole backing array, ignoring position and limit.
            String img = Base64.encodeToString(data.array(), Base64.DEFAULT);
            try {
                // Base64 text is URL-encoded only if it contains angle brackets.
                if(img.contains(">") || img.contains("<")) img = URLEncoder.encode(img,"UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            builder.append(img);
        }
        else if(obj instanceof String) {
            builder.append("xs:string\">");
            String out = obj.toString();
            try {
                // URL encoding keeps "<", ">" and "&" out of the XML text; for example "a b" is
                // written as "a+b".
                out = URLEncoder.encode(out,"UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            builder.append(out);
        }
		else if(obj instanceof Map) {
			builder.append("Map\">");
			builder.append(storeContent((Map<?, ?>) obj));
		}
		else if(obj instanceof List) {
			builder.append("Array\">");
			builder.append(storeArray((List<?>) obj));
		}
		else builder.append("xs:nil\">null");
		builder.append("</Value>");
		return builder.toString();
	}
	
	/**
	 * Writes one Value per element in iteration order with no wrapper; an empty list gives an
	 * empty string.
	 */
	private static String storeArray(List<?> arr) {
		StringBuilder builder = new StringBuilder();
		
		for(Object obj : arr) {
			builder.append(storeValue(obj));
		}
		return builder.toString();
	}
	
	/**
	 * Each entry becomes a pair of a Key and a Value, in the map's key order.
	 */
	private static String storeContent(Map<?,?> map) {
		StringBuilder builder = new StringBuilder();
		for(Object key : map.keySet()) {
			builder.append("<pair>");
			// Keys are written as escaped XML text, and a null key throws.
			builder.append("<Key xsi:type=\"xs:string\">" + TextUtils.htmlEncode(key.toString()) + "</Key>");
			builder.append(storeValue(map.get(key)));
			builder.append("</pair>");
		}
		
		return builder.toString();
	}
	
	/**
	 * The root element declares the namespaces that the xs: and xsi: prefixes need. Any other
	 * object is written with toString, and null throws.
	 */
	public static String store(Object obj) {
		StringBuilder builder = new StringBuilder();
		if(obj instanceof Map) {
			builder.append("<Map xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			builder.append(storeContent((Map<?,?>) obj));
			builder.append("</Map>");
			return builder.toString();
		}
		else if(obj instanceof List) {
			builder.append("<Array xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			builder.append(storeArray((List<?>) obj));
			builder.append("</Array>");
			return builder.toString();
		}
		return obj.toString();
	}
	
    /**
     * Same as store but with no namespace declarations; an object that is neither Map nor List
     * gives an empty string.
     */
    public static String storeraw(Object obj) {
        StringBuilder builder = new StringBuilder();
        if(obj instanceof Map) {
            builder.append("<Map>");
            builder.append(storeContent((Map<?,?>) obj));
            builder.append("</Map>");
        }
        else if(obj instanceof List) {
            builder.append("<Array>");
            builder.append(storeArray((List<?>) obj));
            builder.append("</Array>");
        }
        return builder.toString();
    }

	
	/**
	 * Runtime retention lets reflection read this marker on a class.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE})
	public @interface XmlMap {
	}

	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface XmlMapField {
		// Name given by the annotated field.
		String name();
	}
}
