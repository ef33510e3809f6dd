package com.PRIDATIA.SMPos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Загружает из хранилища файл упакованных 2- или 4-разрядных значений, хранит его распакованным
 * в оперативной памяти и выдает значения по индексу.
 */
class CardImageLoader
{
    private int valueCount;
    private int fileHash;
    private short bitsPerPixel;
    private byte[] values;

    private static CardImageLoader cached;

    final static byte valueAt(int index)
    {
        if (cached == null) return (byte)-1;
        if (index < 0 || index >= cached.valueCount) return (byte)-1;
        return cached.values[index];
    }

    final static void load(boolean showErrors)
    {
        FileInputStream fs = null;
        CardImageLoader result = new CardImageLoader();

        if (SettingsFragment.adminMode) return;
        try
        {
            File file = new File(AppContext.getProfileSubdir(""), AppContext.cardsName);
            if (!file.exists()) return; // Файл не существует - выходим
            result.fileHash = StringUtils.fileChecksum(file);
            fs = new FileInputStream(file);
            if (fs.available() == 0) {fs.close(); return;} // файл пуст - продолжать бессмысленно
            if (fs.available() >= 16)
            {
                // Считываем паспортные данные файла - бесполезно, если он не начинается с "MP.."
                ByteBuffer buf = ByteBuffer.allocate(16);
                fs.read(buf.array());
                buf.order(ByteOrder.LITTLE_ENDIAN);
                byte sum = buf.get();
                byte abs = buf.get();
                short signature = buf.getShort();
                short reserved  = buf.getShort();
                result.bitsPerPixel = buf.getShort();
                if (sum != 77 || abs != 80 || signature != 0x0004 || reserved != 0x0001)
                {
                    // Какая-то ерунда в образе - выходим
                    fs.close();
                    return;
                }
            } else
            {
                fs.close();
                throw new Exception(AppContext.getResourceString(R.string.e_readgl));
            }
            byte[] values = new byte[fs.available()];
            fs.read(values); // чтение закончено, дальше производим только распаковку в ОЗУ
            fs.close();
            if (result.bitsPerPixel == 4)
            {
                // - - - Считываем образ, как четырехразрядный,
                result.values = new byte[result.valueCount = values.length * 2];
                for (int i = 0; i < values.length; i++)
                {
                    result.values[i * 2 + 0] = (byte) (values[i] & 0xF);
                    result.values[i * 2 + 1] = (byte) ((values[i] >> 4) & 0xF);
                }
            } else
            if (result.bitsPerPixel == 2)
            {
                // - - - Считываем образ, как двухразрядный
                result.values = new byte[result.valueCount = values.length * 4];
                for (int i = 0; i < values.length; i++)
                {
                    result.values[i * 4 + 0] = (byte) ((values[i] >> 0) & 0x03);
                    result.values[i * 4 + 1] = (byte) ((values[i] >> 2) & 0x03);
                    result.values[i * 4 + 2] = (byte) ((values[i] >> 4) & 0x03);
                    result.values[i * 4 + 3] = (byte) ((values[i] >> 6) & 0x03);
                }
            } else
            {
                // - - - Неизвестный формат - выходим
                return;
            }
            // Если не отловились исключения, записываем данные массива в статическое поле
            cached = result;
        }
        catch(Exception e)
        {
            // Сообщаем об ошибке
            if (fs != null) try{fs.close();} catch(IOException e2){}
            String errorMsg = AppContext.getResourceString(R.string.ids_loadcards) + " - " + StringUtils.errorMessage(e);
            if (showErrors) Dialogs.showError(errorMsg);
                       else MainController.showError(errorMsg);
        }
    }
}
