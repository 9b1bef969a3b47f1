-- Sample workspace (stand-in for the user's project): the database schema of Tables.kt.
CREATE TABLE IF NOT EXISTS users (
    id uuid PRIMARY KEY,
    email varchar(255) NOT NULL UNIQUE,
    name varchar(120) NOT NULL,
    bio text,
    status varchar(16) NOT NULL CHECK (status IN ('ACTIVE', 'INACTIVE', 'BANNED')),
    created_at timestamp with time zone NOT NULL,
    deleted_at timestamp with time zone
);
CREATE INDEX IF NOT EXISTS users_created_at_idx ON users (created_at);

CREATE TABLE IF NOT EXISTS orders (
    id uuid PRIMARY KEY,
    user_id uuid NOT NULL,
    total bigint NOT NULL,
    quantity integer NOT NULL,
    status varchar(16) NOT NULL CHECK (status IN ('NEW', 'PAID', 'SHIPPED')),
    created_at timestamp with time zone NOT NULL
);
CREATE INDEX IF NOT EXISTS orders_user_id_idx ON orders (user_id);

CREATE TABLE IF NOT EXISTS products (
    id uuid PRIMARY KEY,
    sku varchar(32) NOT NULL,
    title varchar(200) NOT NULL,
    attributes jsonb NOT NULL,
    price_cents integer NOT NULL,
    stock bigint NOT NULL,
    created_at timestamp with time zone NOT NULL
);
