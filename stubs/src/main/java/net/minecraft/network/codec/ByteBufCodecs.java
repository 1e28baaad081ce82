/* Stand-in for Minecraft's basic buffer codecs. */
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;

/**
 * VAR_INT has no five-byte cap and STRING_UTF8 has no length limit, both checks that Minecraft's
 * codecs make by throwing.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> {
        int v = value;
        while ((v & ~0x7F) != 0) {
            buffer.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buffer.writeByte(v);
    }, buffer -> {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    });

    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        VAR_INT.encode(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }, buffer -> {
        byte[] bytes = new byte[VAR_INT.decode(buffer)];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    });

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
                                                                                         StreamCodec<? super B, V> element) {
        return StreamCodec.of((buffer, values) -> {
            VAR_INT.encode(buffer, values.size());
            for (V value : values) {
                element.encode(buffer, value);
            }
        }, buffer -> {
            int size = VAR_INT.decode(buffer);
            C values = factory.apply(size);
            for (int i = 0; i < size; i++) {
                values.add(element.decode(buffer));
            }
            return values;
        });
    }
}
