DROP TABLE IF EXISTS aluno;
CREATE TABLE aluno (nome VARCHAR(40), curso VARCHAR(10));
INSERT INTO aluno VALUES ('Ana Souza', 'ADS'), ('Bruno Lima', 'ADS'), ('Carla Dias', 'EC');
